/*
 * Runs one turn-based battle as a set of blocking loops, between the unlocked party members and
 * the monsters listed in an encounter array. startBattle builds the sprites, effect actors and
 * layout, then calls runBattleLoop; it returns whether the party won once that loop ends and the
 * heroes are settled. Each frame, every living fighter's turn gauge grows by its speed. The first
 * full gauge gets the turn: status effects tick, and then either a hero chooses a command through
 * a cursor grid and target pickers, or a monster picks a random skill and random heroes.
 * resolveTurn plays the chosen action through performHeroAttack or performMonsterAttack, and
 * resetAfterTurn clears the target flags and damage numbers. Every wait loop redraws the whole
 * scene through drawSceneLayers and calls Game.waitFrame, so the class sets its own frame pacing
 * while a battle runs.
 */
package unnamed;

public final class BattleScreen {
  /**
   * Read in pairs, so there are length / 2 monsters: entry i<<1 is the monster type (it indexes
   * GameData.monsterNames and names the "/guai_" animation), and entry (i<<1)+1 is the other value
   * passed to the Monster constructor.
   */
  private int[] encounterData;
  private int soundId;
  /**
   * Protections left. startBattle sets it to 3, and it drops by one each time a protection ends
   * (on the first hero's next turn, or when the protected hero dies). At 0, selectProtectTarget
   * refuses.
   */
  private byte protectCount;
  /**
   * Hero slot currently protected by hero 0, or -1 when no protection is active.
   */
  private byte protectedIndex;
  /**
   * Set only while startBattle is running a battle, and cleared before startBattle returns.
   */
  public static BattleScreen instance;
  /**
   * Selects the status panel. Values below heroes.length pick that hero; higher values pick
   * monster highlightIndex - heroes.length. drawSceneLayers turns negative values into 0.
   */
  private byte highlightIndex = 0;
  public Mate[] heroes;
  private Monster[] monsters;
  private byte activeHeroIndex = 0;
  private byte activeMonsterIndex = 0;
  private byte monsterCursor = 0;
  /**
   * One flag per monster: -1 means untargeted and 0 means targeted this turn. resetAfterTurn sets
   * every entry back to -1.
   */
  private byte[] monsterTargetFlags;
  /**
   * Hero slot that the pickers, item use and monster attacks act on. A cancelled pick leaves -1,
   * which resolveTurn turns into 0 before indexing with it.
   */
  public byte targetIndex = 0;
  /**
   * Same -1 / 0 scheme as monsterTargetFlags, with one entry per hero slot.
   */
  public byte[] heroTargetFlags;
  public Sprite[] heroSprites;
  private Sprite[] heroBars;
  private Sprite[] monsterSprites;
  private Sprite[] monsterBars;
  private Image2 backgroundImage;
  private int[] barPositions;
  private int panelX;
  private int shakeOffsetX;
  private int shakeOffsetY;
  private int screenWidth;
  /**
   * lastDamage and damageHits hold four entries, indexed by target slot. On hero turns that slot
   * is a monster index (monsterLayout allows up to four); on monster turns it is a hero index.
   */
  private int[] lastDamage = new int[4];
  private int[] damageHits = new int[4];
  /**
   * Frames that damage numbers stay on screen. addDamageNumber sets it to 10, each
   * drawDamageNumbers call counts it down, and resetAfterTurn waits out whatever is left.
   */
  private int damageFrames;
  /**
   * Ring of 10 one-shot effect actors. An entry counts as free while its actionOver is true, and
   * placeEffect fills them in order through effectIndex.
   */
  private Actor[] effectPool;
  /**
   * One travelling effect per target slot. Each moves from the attacker to its target in
   * moveSlideEffects before the first hit lands.
   */
  private Sprite[] slideSprites;
  /**
   * Lasting status markers in seven slots: 0-2 for heroes and 3-6 for monsters (hero index, or 3 +
   * monster index). The floating text arrays use the same slots.
   */
  private Actor[] hitEffects;
  /**
   * Portraits in the same order as heroes. drawSceneLayers passes one to Hud.drawHeroStatus for
   * the highlighted hero.
   */
  private static Actor[] heroHeads;
  private Image2 monsterImage;
  /**
   * Row n-1 holds the x,y pairs for a party of n heroes, all at screenWidth - 40. With a screen
   * height of 320, two heroes stand at y 160 and 160 + 70*320/320 = 230.
   */
  private int[][] heroLayout =
      new int[][] {{Input.screenWidth() - 40, Input.screenHeight() / 2 + 20 * Input.screenHeight() / 320},
                   {Input.screenWidth() - 40, Input.screenHeight() / 2, Input.screenWidth() - 40,
                    Input.screenHeight() / 2 + 70 * Input.screenHeight() / 320},
                   {Input.screenWidth() - 40, Input.screenHeight() / 2 - 20 * Input.screenHeight() / 320,
                    Input.screenWidth() - 40, Input.screenHeight() / 2 + 30 * Input.screenHeight() / 320,
                    Input.screenWidth() - 40, Input.screenHeight() / 2 + 80 * Input.screenHeight() / 320}};
  /**
   * Built the same way as heroLayout, on the left at x 40, with rows for one to four monsters.
   * With four monsters on a 320-high screen, they stand at y 140, 180, 220 and 260.
   */
  private int[][] monsterLayout =
      new int[][] {{40, Input.screenHeight() / 2 + 20 * Input.screenHeight() / 320},
                   {40, Input.screenHeight() / 2, 40, Input.screenHeight() / 2 + 70 * Input.screenHeight() / 320},
                   {40, Input.screenHeight() / 2 - 20 * Input.screenHeight() / 320, 40,
                    Input.screenHeight() / 2 + 30 * Input.screenHeight() / 320, 40,
                    Input.screenHeight() / 2 + 80 * Input.screenHeight() / 320},
                   {40, Input.screenHeight() / 2 - 20 * Input.screenHeight() / 320, 40,
                    Input.screenHeight() / 2 + 20 * Input.screenHeight() / 320, 40,
                    Input.screenHeight() / 2 + 60 * Input.screenHeight() / 320, 40,
                    Input.screenHeight() / 2 + 100 * Input.screenHeight() / 320}};
  private boolean won = false;
  private boolean running = true;
  /**
   * One-element array holding the hero's command: a skill id, or -1 when the turn was spent on an
   * item or a protection. resolveTurn's loops skip -1 entries.
   */
  private int[] actionResults;
  private Skill[] actions;
  /**
   * When the entry is true, resolveTurn moves a melee attacker to its target once, before the
   * first hit.
   */
  private boolean[] actionFlags;
  private boolean inBattleTurn = false;
  /**
   * Command phase state. 0 means idle, 1 means the cursor grid, and 2-7 equal the chosen grid
   * command + 2 and select the branch of the command switch.
   */
  private int state = 0;
  /**
   * Command ids laid out on a 3x4 grid, where -1 marks an empty cell. Only the middle row is full;
   * rows 0 and 2 hold a command only in column 1.
   */
  private byte[][] cursorMap = new byte[][] {{-1, 2, -1, -1}, {3, 0, 4, 5}, {-1, 1, -1, -1}};
  private int selectedCommand = 0;
  private int cursorColumn = 1;
  private int cursorRow = 1;
  private boolean heroTurn = true;
  /**
   * Passed to drawEffectPool from the gauge-filling loop; nothing in this class changes it.
   */
  private boolean showPanel = true;
  private Actor blinkActor;
  /**
   * True while a hero melee attack is running. drawCharacters uses it to layer a hero whose attack
   * is 2 just above its target.
   */
  private boolean flashing = false;
  /**
   * 1 counts effectTimer down, 2 skips the background image, and 3 draws the background only on
   * odd frames (see drawBackdrop).
   */
  private int effectMode = 0;
  private int effectTimer;
  /**
   * Grows on each hero hit by the share of the monster's max HP that the hit removed, scaled by
   * Hud.expScale.
   */
  private int accumulatedExp = 0;
  /**
   * Up to 10 hit values per target slot. addDamageNumber writes each one into the slot
   * TextUtil.indexOfZero returns.
   */
  private int[][] damageNumbers = new int[4][10];
  /**
   * flashTimer counts the frames of a screen flash; flashColor chooses its colour, and 0 means no
   * flash.
   */
  private int flashTimer;
  private int flashColor;
  /**
   * Seven rising text slots that share their indexing with hitEffects. Each text rises from textY
   * until it reaches textMinY.
   */
  private int[] textY = new int[7];
  private int[] textX = new int[7];
  private int[] textMinY = new int[7];
  private String[] floatingTexts = new String[7];
  /**
   * Shared by all text slots, so the most recent showDamageTextAt call sets the drawing style for
   * every text on screen.
   */
  private boolean textCentered;
  /**
   * Next ring slot in effectPool. It only advances when placeEffect actually uses the slot.
   */
  private int effectIndex = 0;

  /**
   * Only stores the encounter; startBattle fills in every other field on the new instance before
   * running it.
   */
  private BattleScreen(int[] encounterData, int soundId) {
    this.encounterData = encounterData;
    this.soundId = soundId;
  }

  /**
   * Blocks until the battle is over and returns the value of won. The Hud.showProgress calls step
   * a loading display from 0 to 100 while assets load, and the steps must keep this order: heroes
   * before loadHeroSprites, and backgroundImage before barPositions.
   */
  public static boolean startBattle(int[] encounter, int soundId) {
    if (XTools.mute) {
      XTools.playSound(soundId + 6, true);
    }

    Game.getScene().clearPool();
    Hud.showProgress(0);
    Hud.screenActor = null;
    (Hud.screenActor = new Actor("/battlejiantou")).setAction(0);
    Hud.screenActor.setVisible(false);
    instance = new BattleScreen(encounter, soundId);
    Hud.showProgress(10);
    BattleScreen battle = instance;
    Hud.setLoading(false);
    Hud.prepare();
    battle.protectCount = 3;
    battle.protectedIndex = -1;
    Hud.showProgress(50);
    byte heroCount = 0;
    byte slot = 0;

    // The unlocked mates are counted first to size the arrays, then placed in id order. A hero's
    // slot therefore differs from its mate id whenever a lower id is locked; the id is still used
    // for the portrait path.
    for (int i = 0; i < Mate.unlockFlags.length; ++i) {
      if (Mate.unlockFlags[i]) {
        ++heroCount;
      }
    }

    battle.heroes = new Mate[heroCount];
    heroHeads = new Actor[battle.heroes.length];

    for (int i = 0; i < Mate.unlockFlags.length; ++i) {
      if (Mate.unlockFlags[i]) {
        battle.heroes[slot] = Game.getMate(i);
        // Every hero starts with its gauge at 10, the same value the gauge returns to after each
        // turn.
        battle.heroes[slot].turnGauge = 10;
        heroHeads[slot] = new Actor(new Animation("/touxiang_" + i, 0, true));
        heroHeads[slot].visible = true;
        heroHeads[slot].setAction(0);
        ++slot;
      }
    }

    battle.loadMonsterSprites();
    Hud.showProgress(60);
    // The backdrop depends on the stage id of the current map layer.
    battle.backgroundImage = Image2.load("/zhandou" + GameData.stageIds[Game.getScene().tileMap.layer] + ".png");
    Hud.showProgress(70);
    battle.barPositions = new int[2];
    battle.panelX = 280;
    battle.screenWidth = Input.screenWidth();
    battle.barPositions[0] = 5;
    // The second bar sits 5 px below panelX minus the background height. For example, a 200-high
    // background gives 280 - 200 + 5 = 85.
    battle.barPositions[1] = battle.panelX - battle.backgroundImage.getHeight() + 5;
    Hud.showProgress(80);
    battle.loadHeroSprites();
    Hud.showProgress(90);
    new Sprite(null, 0, 0, false);
    // Here this sets every target flag to -1 and clears the damage arrays. damageFrames is still
    // 0, so no frame is drawn before effectPool exists.
    battle.resetAfterTurn();
    battle.effectPool = new Actor[10];
    battle.hitEffects = new Actor[7];
    Animation effectAnim = new Animation("/zdtexiao", 0, true);

    for (int i = 0; i < battle.effectPool.length; ++i) {
      battle.effectPool[i] = new Actor();
      battle.effectPool[i].setAnimData(effectAnim);
      // Pool entries start out finished, so placeEffect treats all ten as free and allEffectsDone
      // holds until something plays.
      battle.effectPool[i].actionOver = true;
    }

    for (int i = 0; i < battle.hitEffects.length; ++i) {
      battle.hitEffects[i] = new Actor();
      battle.hitEffects[i].setAnimData(effectAnim);
      battle.hitEffects[i].actionOver = false;
    }

    battle.slideSprites = new Sprite[4];

    for (int i = 0; i < battle.slideSprites.length; ++i) {
      battle.slideSprites[i] = new Sprite();
      battle.slideSprites[i].setAnimData(effectAnim);
      battle.slideSprites[i].actionOver = false;
      // With every slide disabled, allSlidesIdle is true, so moveSlideEffects returns at once
      // until placeSlideEffect enables a slot.
      battle.slideSprites[i].enable = false;
    }

    Hud.showProgress(100);
    instance.runBattleLoop();
    // Runs after the loop ends, whatever the outcome: each hero's stats are recalculated and its
    // statuses cleared.
    instance.settleHeroes();
    boolean result = instance.won;
    instance = null;
    heroHeads = null;
    Hud.screenActor = null;
    (Hud.screenActor = new Actor("/k_select")).setAction(0);
    Hud.screenActor.setVisible(false);
    if (XTools.mute) {
      // Switches the sound to the current level's stage id + 1, which startBattle had replaced
      // with soundId + 6.
      XTools.playSound(GameData.stageIds[Game.currentLevel] + 1, true);
    }

    Input.restoreScreen();
    return result;
  }

  /**
   * Places each hero from the heroLayout row for the party size, reading x at i<<1 and y at
   * (i<<1)+1. It builds the hero's body animation from its attack value, and a bar sprite that
   * reuses the same animation data with action 13 for the turn-order bar.
   */
  private void loadHeroSprites() {
    this.heroSprites = new Sprite[this.heroes.length];
    this.heroBars = new Sprite[this.heroes.length];

    for (int i = 0; i < this.heroes.length; ++i) {
      // Heroes whose attack is 0 stand 10 px further left than the layout point.
      if (this.heroes[i].attack != 0) {
        this.heroSprites[i] = new Sprite(this.heroes[i], this.heroLayout[this.heroes.length - 1][i << 1], this.heroLayout[this.heroes.length - 1][(i << 1) + 1], false);
      } else {
        this.heroSprites[i] = new Sprite(this.heroes[i], this.heroLayout[this.heroes.length - 1][i << 1] - 10, this.heroLayout[this.heroes.length - 1][(i << 1) + 1], false);
      }

      this.heroBars[i] = new Sprite();
      this.heroSprites[i].setAnimData(new Animation("/zhujue0" + (this.heroes[i].attack + 1), 0, true));
      this.heroSprites[i].restartAction();
      this.heroBars[i].setAnimData(this.heroSprites[i].animation);
      this.heroBars[i].setAction(13, false);
    }

    // Every hero starts untargeted.
    this.heroTargetFlags = new byte[this.heroes.length];
    this.heroTargetFlags = TextUtil.fillByteArray(this.heroTargetFlags, -1);
  }

  /**
   * Creates the monsters from the encounter pairs and places them from the monsterLayout row for
   * the count. Monsters that map to the same GameData.monsterSpriteIds entry share one loaded
   * image, and "/guai.png" is loaded for the monster status panel.
   */
  private void loadMonsterSprites() {
    this.monsters = new Monster[this.encounterData.length / 2];
    this.monsterSprites = new Sprite[this.monsters.length];
    this.monsterBars = new Sprite[this.monsters.length];
    this.monsterTargetFlags = new byte[this.monsters.length];
    this.monsterTargetFlags = TextUtil.fillByteArray(this.monsterTargetFlags, -1);
    // pairs of {sprite id, index of the monster that already loaded its images}
    byte[][] loaded = TextUtil.fillByteMatrix(new byte[this.monsters.length + 1][2], -1);

    // The loaded table has one more row than there are monsters, so the inner search always
    // reaches an empty row. Rows fill in order, so a matching row is always found before the first
    // empty one.
    for (int i = 0; i < this.monsters.length; ++i) {
      this.monsters[i] = new Monster(false, (short) this.encounterData[(i << 1) + 1], false, (short) this.encounterData[i << 1]);
      this.monsters[i].name = GameData.monsterNames[this.encounterData[i << 1]];
      // On 176-wide screens monsters move 15 px left of the layout point.
      if (Input.screenWidth() == 176) {
        this.monsterSprites[i] = new Sprite(this.monsters[i], this.monsterLayout[this.monsters.length - 1][i << 1] - 15, this.monsterLayout[this.monsters.length - 1][(i << 1) + 1], false);
      } else {
        this.monsterSprites[i] = new Sprite(this.monsters[i], this.monsterLayout[this.monsters.length - 1][i << 1], this.monsterLayout[this.monsters.length - 1][(i << 1) + 1], false);
      }

      this.monsterBars[i] = new Sprite();

      // Example: two monsters of the same sprite id. Monster 0 finds row 0 empty, loads its own
      // images and records {id, 0}. Monster 1 then matches row 0 and copies monster 0's image,
      // width and height.
      for (int j = 0; j < loaded.length; ++j) {
        if (loaded[j][0] == -1) {
          // The flag true here is the fresh-load path, and row j records which monster owns the
          // images.
          this.monsterSprites[i].setAnimData(new Animation("/guai_" + this.encounterData[i << 1], 0, true));
          this.monsterSprites[i].restartAction();
          loaded[j][0] = (byte) GameData.monsterSpriteIds[this.monsters[i].attack];
          loaded[j][1] = (byte) i;
          break;
        }

        if (loaded[j][0] == GameData.monsterSpriteIds[this.monsters[i].attack]) {
          // same sprite already loaded: share its images
          this.monsterSprites[i].setAnimData(new Animation("/guai_" + this.encounterData[i << 1], 0, false));
          this.monsterSprites[i].animation.image = this.monsterSprites[loaded[j][1]].animation.image;
          this.monsterSprites[i].animation.height = this.monsterSprites[loaded[j][1]].animation.height;
          this.monsterSprites[i].animation.width = this.monsterSprites[loaded[j][1]].animation.width;
          this.monsterSprites[i].restartAction();
          break;
        }
      }

      // As for heroes, the bar sprite shares the body animation and plays action 13.
      this.monsterBars[i].setAnimData(this.monsterSprites[i].animation);
      this.monsterBars[i].setAction(13, false);
    }

    this.monsterImage = Image2.load("/guai.png");
  }

  private void settleHeroes() {
    for (int i = 0; i < this.heroes.length; ++i) {
      this.heroes[i].recalcStats();
      this.heroes[i].clearStatus();
    }

    Hud.flush();
  }

  /**
   * Each pass of the outer loop is one turn. The gauges fill frame by frame until a fighter is
   * due; a hero then picks a command, and resolveTurn plays the action. running goes false through
   * endBattle or victorySequence, and after a win the last frame stays up until a key is pressed.
   */
  private void runBattleLoop() {
    while (this.running) {
      this.inBattleTurn = true;

      while (this.inBattleTurn) {
        Graphics2 g = Game.getGraphics();
        // gaugeMax is the gauge cap and also the x coordinate where drawTurnOrder draws a full
        // gauge, so it follows the screen width: 220 by default, and 159, 302 or 341 for widths
        // 176, 320 and 360.
        int gaugeMax = 220;
        if (Input.screenWidth() == 176) {
          gaugeMax = 159;
        } else if (Input.screenWidth() == 320) {
          gaugeMax = 302;
        } else if (Input.screenWidth() == 360) {
          gaugeMax = 341;
        }

        // the first fighter whose turn gauge is full gets the turn
        boolean found = false;
        // A gauge already at or past the cap is served first, heroes before monsters. Clamping it
        // to gaugeMax keeps its marker at the bar's end.
        for (int i = 0; i < this.heroes.length; ++i) {
          if (this.heroes[i].turnGauge >= gaugeMax) {
            this.heroes[i].turnGauge = (short) gaugeMax;
            this.activeHeroIndex = (byte) i;
            this.heroTurn = true;
            this.inBattleTurn = false;
            this.highlightIndex = this.activeHeroIndex;
            // applyStatusEffects may set inBattleTurn back to true (a frozen fighter, or one
            // killed by poison or burn), in which case the gauges keep filling instead of handing
            // over the turn.
            this.applyStatusEffects();
            found = true;
            break;
          }
        }

        if (!found) {
          for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].turnGauge >= gaugeMax) {
              this.monsters[i].turnGauge = (short) gaugeMax;
              this.activeMonsterIndex = (byte) i;
              this.heroTurn = false;
              this.inBattleTurn = false;
              this.applyStatusEffects();
              found = true;
              break;
            }
          }
        }

        // Speed plus the slot-9 modifier is scaled by gaugeMax / 220, so a turn takes the same
        // number of frames on every width. Example: speed 22 adds 22 per frame at width 240 but
        // 22*302/220 = 30 at width 320; starting from 10, both pass the cap after 10 frames.
        if (!found) {
          for (int i = 0; i < this.heroes.length; ++i) {
            if (!this.heroes[i].isDead()) {
              if (Input.screenWidth() == 176) {
                this.heroes[i].turnGauge += (this.heroes[i].speed + this.heroes[i].statusTable[9][0]) * 159 / 220;
              } else if (Input.screenWidth() == 320) {
                this.heroes[i].turnGauge += (this.heroes[i].speed + this.heroes[i].statusTable[9][0]) * 302 / 220;
              } else if (Input.screenWidth() == 360) {
                this.heroes[i].turnGauge += (this.heroes[i].speed + this.heroes[i].statusTable[9][0]) * 341 / 220;
              } else {
                this.heroes[i].turnGauge += this.heroes[i].speed + this.heroes[i].statusTable[9][0];
              }

              // Heroes are advanced and checked first. When a hero fills its gauge, the loop
              // breaks before any monster gauge grows that frame.
              if (this.heroes[i].turnGauge >= gaugeMax) {
                this.heroes[i].turnGauge = (short) gaugeMax;
                this.activeHeroIndex = (byte) i;
                this.highlightIndex = this.activeHeroIndex;
                this.heroTurn = true;
                this.inBattleTurn = false;
                this.applyStatusEffects();
                found = true;
                break;
              }
            }
          }

          if (!found) {
            for (int i = 0; i < this.monsters.length; ++i) {
              if (!this.monsters[i].isDead()) {
                if (Input.screenWidth() == 176) {
                  this.monsters[i].turnGauge += (this.monsters[i].speed + this.monsters[i].statusTable[9][0]) * 159 / 220;
                } else if (Input.screenWidth() == 320) {
                  this.monsters[i].turnGauge += (this.monsters[i].speed + this.monsters[i].statusTable[9][0]) * 302 / 220;
                } else if (Input.screenWidth() == 360) {
                  this.monsters[i].turnGauge += (this.monsters[i].speed + this.monsters[i].statusTable[9][0]) * 341 / 220;
                } else {
                  this.monsters[i].turnGauge += this.monsters[i].speed + this.monsters[i].statusTable[9][0];
                }

                // Only the first monster to fill gets the turn; monsters after it in the array are
                // not advanced this frame.
                if (this.monsters[i].turnGauge >= gaugeMax) {
                  this.monsters[i].turnGauge = (short) gaugeMax;
                  this.activeMonsterIndex = (byte) i;
                  this.heroTurn = false;
                  this.inBattleTurn = false;
                  this.applyStatusEffects();
                  break;
                }
              }
            }
          }
        }

        // Each gauge step draws one full frame, so the bar markers slide across as the gauges
        // fill.
        this.drawBackdrop(g);
        this.drawCharacters(g);
        this.applyFlash(g);
        this.drawEffectPool(g, this.showPanel);
        this.drawHitEffects(g);
        this.drawDamageNumbers(g);
        this.drawFloatingTexts(g);
        this.drawTurnOrder(g);
        Game.waitFrame();
      }

      // running can already be false here if applyStatusEffects ended the battle; resolveTurn then
      // returns at once.
      if (this.heroTurn && this.running) {
        int[] choice = new int[] {-1};
        this.state = 1;
        int command = 0;
        this.cursorColumn = 1;
        this.cursorRow = 1;
        // A protection lasts until hero 0 acts again. It then ends, uses up one of protectCount,
        // and hero 0 walks back from beside the protected hero.
        if (this.activeHeroIndex == 0 && this.protectedIndex != -1) {
          this.protectedIndex = -1;
          --this.protectCount;
          this.returnToPosition(this.heroSprites[this.activeHeroIndex]);
        }

        this.inBattleTurn = true;
        // The command phase loops one frame at a time until a branch sets inBattleTurn false. Menu
        // branches that back out return to state 1, the cursor grid.
        while (this.inBattleTurn) {
          Graphics2 g = Game.getGraphics();
          switch (this.state) {
            case 1: {
              byte pressed;
              if (Input.pressed(1)) {
                // Moving vertically from a side cell of the middle row first snaps the column to
                // 1, because rows 0 and 2 have a command only in column 1. Rows wrap around 0..2.
                if (this.cursorRow == 1 && (this.cursorColumn == 0 || this.cursorColumn == 2 || this.cursorColumn == 3)) {
                  this.cursorColumn = 1;
                }

                --this.cursorRow;
                this.cursorRow = this.cursorRow == -1 ? 2 : this.cursorRow;
                this.selectedCommand = this.cursorMap[this.cursorRow][this.cursorColumn];
                pressed = -1;
              } else if (Input.pressed(2)) {
                if (this.cursorRow == 1 && (this.cursorColumn == 0 || this.cursorColumn == 2 || this.cursorColumn == 3)) {
                  this.cursorColumn = 1;
                }

                ++this.cursorRow;
                this.cursorRow = this.cursorRow == 3 ? 0 : this.cursorRow;
                this.selectedCommand = this.cursorMap[this.cursorRow][this.cursorColumn];
                pressed = -1;
              } else if (Input.pressed(8)) {
                // Moving sideways from row 0 or 2 first snaps to the middle row. Column 3 (command
                // 5) can only be reached by a hero whose attack is 0; for others the columns wrap
                // within 0..2. Example: column 0 stepping left becomes 3 or 2.
                if (this.cursorColumn == 1 && (this.cursorRow == 0 || this.cursorRow == 2)) {
                  this.cursorRow = 1;
                }

                --this.cursorColumn;
                if (this.heroes[this.activeHeroIndex].attack == 0) {
                  this.cursorColumn = this.cursorColumn == -1 ? 3 : this.cursorColumn;
                } else {
                  this.cursorColumn = this.cursorColumn == -1 ? 2 : this.cursorColumn;
                }

                this.selectedCommand = this.cursorMap[this.cursorRow][this.cursorColumn];
                pressed = -1;
              } else if (Input.pressed(4)) {
                if (this.cursorColumn == 1 && (this.cursorRow == 0 || this.cursorRow == 2)) {
                  this.cursorRow = 1;
                }

                ++this.cursorColumn;
                if (this.heroes[this.activeHeroIndex].attack == 0) {
                  this.cursorColumn = this.cursorColumn == 4 ? 0 : this.cursorColumn;
                } else {
                  this.cursorColumn = this.cursorColumn == 3 ? 0 : this.cursorColumn;
                }

                this.selectedCommand = this.cursorMap[this.cursorRow][this.cursorColumn];
                pressed = -1;
              } else if (Input.pressed(256)) {
                // Confirming jumps to state command + 2, so command 0 opens the monster picker in
                // state 2 and command 5 the protect picker in state 7.
                this.setState(this.cursorMap[this.cursorRow][this.cursorColumn] + 2);
                pressed = this.cursorMap[this.cursorRow][this.cursorColumn];
              } else {
                this.selectedCommand = this.cursorMap[this.cursorRow][this.cursorColumn];
                pressed = -1;
              }

              // In state 1 the value is overwritten every frame, and it only matters once a later
              // state ends the phase.
              command = pressed;
              this.highlightIndex = this.activeHeroIndex;
              this.drawScene(g);
              this.drawCursor(g);
              break;
            }
            case 2:
              if (this.selectMonsterTargets(1)) {
                this.inBattleTurn = false;
                // A plain attack uses the hero's attack value as its skill id.
                command = this.heroes[this.activeHeroIndex].attack;
              }
              break;
            case 3:
              MenuScreen.runItemShop(0);
              this.setState(1);
              break;
            case 4:
              // With the platform enabled, this command needs Settings.vars[0] of at least 4 and a
              // true result from sendSms(12). Otherwise it works directly. Either way it ends the
              // phase with -2, which runs victorySequence.
              if (Game.getPlatform().isEnabled()) {
                if (Settings.vars[0] < 4) {
                  MenuScreen.showNotice("功能尚未开启");
                  this.setState(1);
                  break;
                }

                SmsRewardGame handler = Game.getPlatform();
                Game.getPlatform();
                if (handler.sendSms(12)) {
                  command = -2;
                  this.inBattleTurn = false;
                  break;
                }

                this.setState(1);
                break;
              }

              command = -2;
              this.inBattleTurn = false;
              break;
            case 5:
              if (MenuScreen.runBattleItems(this)) {
                this.inBattleTurn = false;
                command = -1;
                break;
              }

              this.setState(1);
              break;
            case 6:
              // runSkillSelect returns the chosen skill id, or -1 when cancelled, which goes back
              // to the grid.
              if ((command = MenuScreen.runSkillSelect(this, this.heroes[this.activeHeroIndex])) != -1) {
                this.inBattleTurn = false;
                break;
              }

              this.setState(1);
              break;
            case 7:
              if (this.selectProtectTarget()) {
                // Hero 0 moves to stand 50 px from the protected hero. resolveTurn later returns
                // it there after it is attacked.
                this.moveToTarget(this.heroSprites[this.activeHeroIndex], this.heroSprites[this.targetIndex], 50);
                this.waitFramesRestarting(2);
                command = -1;
                this.protectedIndex = this.targetIndex;
                this.inBattleTurn = false;
                break;
              }

              this.setState(1);
              break;
            default:
              break;
          }

          Game.waitFrame();
        }

        choice[0] = command;
        this.state = 0;
        // -2 ends the battle as a win. victorySequence clears running, so the following
        // resolveTurn returns without acting.
        if (choice[0] == -2) {
          this.victorySequence();
        } else {
          this.actionResults = choice;
          this.actions = new Skill[1];
          // A negative command still builds skill 0, so resolveTurn always finds an action in
          // actions[0].
          this.actions[0] = new Skill(this.actionResults[0] < 0 ? 0 : this.actionResults[0], 0);
          int[] results = this.actionResults;
          int[] animIds = new int[results.length];

          for (int i = 0; i < results.length; ++i) {
            if (results[i] != -1 && this.actions[i] != null) {
              animIds[i] = this.actions[i].animId;
            } else {
              animIds[i] = -1;
            }
          }

          this.actionFlags = new boolean[1];
          this.actionFlags[0] = true;
        }
      }

      // Resolves whichever side got the turn, including turns skipped by freezing, and then resets
      // the per-turn state.
      this.resolveTurn();
    }

    boolean waiting = true;

    // Only a won battle waits here for g.checkKey before the result is returned.
    while (waiting && this.won) {
      Graphics2 g = Game.getGraphics();
      this.highlightIndex = this.activeHeroIndex;
      this.drawScene(g);
      if (g.checkKey(true, 0)) {
        waiting = false;
      }

      Game.waitFrame();
    }
  }

  private void setState(int state) {
    this.state = state;
  }

  /**
   * Lets the first hero guard another hero. The pick starts at slot 1, or 2 if slot 1 is dead, and
   * cycles only through living heroes from slot 1 up. Returns false, with a message, when no
   * protections are left, the party has one hero, every other hero is dead, or the player backs
   * out.
   */
  private boolean selectProtectTarget() {
    boolean selecting = true;
    if (this.protectCount == 0) {
      MenuScreen.showMessageFlag("已无保护次数", false);
      this.targetIndex = -1;
      return false;
    }

    if (this.heroes.length == 1) {
      MenuScreen.showMessageFlag("没有女性角色可保护", false);
      this.targetIndex = -1;
      return false;
    }

    this.targetIndex = 1;
    if (this.heroes[this.targetIndex].isDead()) {
      this.targetIndex = 2;
    }

    // The loop keeps going only while the heroes from slot 1 on are dead. Example with three
    // heroes where 1 and 2 are dead: i reaches 2 = length - 1 and the pick is refused. If hero 1
    // lives, the loop stops at once.
    for (int i = 1; i < this.heroes.length && this.heroes[i].isDead(); ++i) {
      if (i == this.heroes.length - 1) {
        MenuScreen.showMessageFlag("女性角色均已死亡", false);
        return false;
      }
    }

    while (selecting) {
      Graphics2 g = Game.getGraphics();
      if (Input.backPressed()) {
        this.targetIndex = -1;
        return false;
      }

      if (Input.pressed(1)) {
        this.selectPrevLivingHero();
      } else if (Input.pressed(2)) {
        this.selectNextLivingHero();
      } else if (Input.pressed(256)) {
        selecting = false;
      }

      this.highlightIndex = this.targetIndex;
      this.drawSceneLayers(g, true);
      this.drawTargetInfo(g);
      Game.waitFrame();
    }

    return true;
  }

  /**
   * Cycles backward through hero slots, skipping those already flagged. Dead heroes are not
   * skipped, so items that revive can still pick them.
   */
  private void selectPrevHero() {
    do {
      --this.targetIndex;
      this.targetIndex = (byte) (this.targetIndex < 0 ? this.heroes.length - 1 : this.targetIndex);
    } while (this.heroTargetFlags[this.targetIndex] != -1);
  }

  /**
   * Forward version of selectPrevHero, wrapping from the last slot to 0.
   */
  private void selectNextHero() {
    do {
      ++this.targetIndex;
      this.targetIndex = this.targetIndex >= this.heroes.length ? (byte) 0 : this.targetIndex;
    } while (this.heroTargetFlags[this.targetIndex] != -1);
  }

  // the first hero cannot be protected, so these skip index 0
  private void selectPrevLivingHero() {
    // Wrapping at <= 0 jumps to the last slot, so slot 0 is never chosen. The loop stops at the
    // first living hero.
    do {
      --this.targetIndex;
      this.targetIndex = (byte) (this.targetIndex <= 0 ? this.heroes.length - 1 : this.targetIndex);
    } while (this.heroes[this.targetIndex].isDead());
  }

  private void selectNextLivingHero() {
    do {
      ++this.targetIndex;
      // Wraps to slot 1 instead of 0 for the same reason.
      this.targetIndex = this.targetIndex >= this.heroes.length ? (byte) 1 : this.targetIndex;
    } while (this.heroes[this.targetIndex].isDead());
  }

  /**
   * Single hero pick for items and skills. It starts at the position TextUtil.indexOfNegativeOne
   * gives for the flag array, moves with selectPrevHero and selectNextHero, and returns the chosen
   * slot, or -1 when the player backs out.
   */
  public final byte selectHeroTarget() {
    boolean selecting = true;
    this.targetIndex = (byte) TextUtil.indexOfNegativeOne(this.heroTargetFlags, -1);

    while (selecting) {
      Graphics2 g = Game.getGraphics();
      if (Input.backPressed()) {
        this.targetIndex = -1;
        return this.targetIndex;
      }

      if (Input.pressed(1)) {
        this.selectPrevHero();
      } else if (Input.pressed(2)) {
        this.selectNextHero();
      } else if (Input.pressed(256)) {
        selecting = false;
      }

      this.highlightIndex = this.targetIndex;
      this.drawSceneLayers(g, true);
      this.drawTargetInfo(g);
      Game.waitFrame();
    }

    return this.targetIndex;
  }

  /**
   * Places the HUD box relative to the picked hero with per-width offsets. Width 360 uses the
   * larger menu frame.
   */
  private void drawTargetInfo(Graphics2 g) {
    if (Input.screenWidth() == 240) {
      Hud.moveTo(this.heroSprites[this.targetIndex].posX - 10, this.heroSprites[this.targetIndex].posY - 100);
    } else if (Input.screenWidth() == 320) {
      Hud.moveTo(this.heroSprites[this.targetIndex].posX - 50, this.heroSprites[this.targetIndex].posY - 60);
    } else if (Input.screenWidth() == 360) {
      Hud.moveTo(this.heroSprites[this.targetIndex].posX + 16, this.heroSprites[this.targetIndex].posY - 40);
    } else {
      Hud.moveTo(this.heroSprites[this.targetIndex].posX + 10, this.heroSprites[this.targetIndex].posY - 50);
    }

    if (Input.screenWidth() == 360) {
      Hud.drawMenuLarge(g);
    } else {
      Hud.drawMenu(g);
    }

    new StringBuffer().append(this.heroes[this.targetIndex].name).append("   等级").append(this.heroes[this.targetIndex].dodge).toString();
  }

  /**
   * Steps the monster cursor backward, wrapping around and skipping dead or already flagged
   * monsters.
   */
  private void selectPrevMonster() {
    do {
      --this.monsterCursor;
      this.monsterCursor = (byte) (this.monsterCursor < 0 ? this.monsters.length - 1 : this.monsterCursor);
    } while (this.monsters[this.monsterCursor].isDead() || this.monsterTargetFlags[this.monsterCursor] != -1);
  }

  private void selectNextMonster() {
    do {
      ++this.monsterCursor;
      this.monsterCursor = this.monsterCursor >= this.monsters.length ? (byte) 0 : this.monsterCursor;
    } while (this.monsters[this.monsterCursor].isDead() || this.monsterTargetFlags[this.monsterCursor] != -1);
  }

  /**
   * Counts the living heroes and then fills their slot numbers in ascending order. An empty array
   * means the whole party is down.
   */
  private byte[] livingHeroIndices() {
    byte count = 0;
    byte slot = 0;

    for (int i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].isDead()) {
        ++count;
      }
    }

    byte[] indices = new byte[count];

    for (byte i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].isDead()) {
        indices[slot] = i;
        ++slot;
      }
    }

    return indices;
  }

  /**
   * When count is above 1 and covers every living hero, all of them are flagged without asking.
   * Otherwise the player picks one hero at a time; each pick flags it and moves to the next
   * unflagged hero. Returns false on cancel, leaving earlier picks flagged.
   */
  public final boolean selectHeroTargets(int count) {
    byte[] living = this.livingHeroIndices();
    if (count > 1 && count >= living.length) {
      for (int i = 0; i < this.heroes.length; ++i) {
        if (!this.heroes[i].isDead()) {
          this.heroTargetFlags[i] = 0;
        }
      }

      return true;
    }

    while (true) {
      Graphics2 g = Game.getGraphics();
      byte picked;
      if ((picked = this.selectHeroTarget()) == -1) {
        return false;
      }

      --count;
      this.heroTargetFlags[picked] = 0;
      if (count <= 0) {
        return true;
      }

      this.selectNextHero();
      this.drawSceneLayers(g, true);
      this.drawTargetInfo(g);
      Game.waitFrame();
    }
  }

  /**
   * Flags the monsters a hero action hits. A multi-target count that covers all living monsters
   * flags them all, and a single living monster is flagged without input. Otherwise the player
   * picks distinct monsters until count reaches 0. The cancel key returns false and puts the menu
   * back in state 1.
   */
  public final boolean selectMonsterTargets(int count) {
    boolean selecting = true;
    if (count > 1) {
      byte living = 0;

      for (int i = 0; i < this.monsters.length; ++i) {
        if (!this.monsters[i].isDead()) {
          ++living;
        }
      }

      if (count >= living) {
        for (int i = 0; i < this.monsterSprites.length; ++i) {
          if (!this.monsters[i].isDead()) {
            this.monsterTargetFlags[i] = 0;
          }
        }

        return true;
      }
    }

    // index of the only living monster, or -1 when several are alive
    byte soleLiving = -1;

    for (int i = 0; i < this.monsters.length; ++i) {
      if (!this.monsters[i].isDead()) {
        // A second living monster resets soleLiving to -1. No living monster also leaves -1, and
        // then the cursor starts at 0.
        if (soleLiving != -1) {
          soleLiving = -1;
          break;
        }

        soleLiving = (byte) i;
      }
    }

    this.monsterCursor = soleLiving;
    if (this.monsterCursor == -1) {
      byte firstLiving = 0;

      for (int i = 0; i < this.monsters.length; ++i) {
        if (!this.monsters[i].isDead()) {
          firstLiving = (byte) i;
          break;
        }
      }

      this.monsterCursor = firstLiving;

      while (selecting) {
        Graphics2 g = Game.getGraphics();
        if (Input.pressed(1)) {
          this.selectPrevMonster();
        } else if (Input.pressed(2)) {
          this.selectNextMonster();
        } else if (Input.pressed(256)) {
          if (this.monsterTargetFlags[this.monsterCursor] == -1) {
            this.monsterTargetFlags[this.monsterCursor] = 0;
          }

          // Example: count 2 with three living monsters. The first confirm flags the cursor
          // monster and moves to the next unflagged living one; the second confirm returns true.
          if (--count == 0) {
            return true;
          }

          this.selectNextMonster();
        } else if (Input.pressed(8192)) {
          selecting = false;
          this.state = 1;
        }

        // Monster panels follow the hero panels in highlightIndex.
        this.highlightIndex = (byte) (this.heroes.length + this.monsterCursor);
        this.drawSceneLayers(g, true);
        if (Input.screenWidth() == 240) {
          Hud.moveTo(this.monsterSprites[this.monsterCursor].posX - 10, this.monsterSprites[this.monsterCursor].posY - 100);
        } else if (Input.screenWidth() == 320) {
          Hud.moveTo(this.monsterSprites[this.monsterCursor].posX - 50, this.monsterSprites[this.monsterCursor].posY - 60);
        } else if (Input.screenWidth() == 360) {
          Hud.moveTo(this.monsterSprites[this.monsterCursor].posX + 16, this.monsterSprites[this.monsterCursor].posY - 40);
        } else {
          Hud.moveTo(this.monsterSprites[this.monsterCursor].posX + 10, this.monsterSprites[this.monsterCursor].posY - 50);
        }

        if (Input.screenWidth() == 360) {
          Hud.drawMenuLarge(g);
        } else {
          Hud.drawMenu(g);
        }

        new StringBuffer().append(this.monsters[this.monsterCursor].name).append("   等级").append(this.monsters[this.monsterCursor].turnGauge).toString();
        Game.waitFrame();
      }

      return false;
    }

    this.monsterTargetFlags[this.monsterCursor] = 0;
    return true;
  }

  /**
   * Shows the icon of the highlighted command and puts the box at 40 px per grid cell around the
   * screen centre. Example at width 240 (no offset): column 2 gives x = 120 - 17 + 40 = 143, and
   * column 1 gives 103.
   */
  private void drawCursor(Graphics2 g) {
    int offsetY = 0;
    int offsetX = 0;
    if (Input.screenWidth() <= 176) {
      offsetY = 42;
      offsetX = 28;
      if (this.selectedCommand == 5) {
        offsetX = 5;
      }
    } else if (Input.screenWidth() == 320) {
      offsetY = 42;
      offsetX = -41;
    } else if (Input.screenWidth() == 360) {
      offsetY = -20;
      offsetX = -60;
    }

    Hud.drawCommandIcon(g, this.selectedCommand, this.heroes[this.activeHeroIndex].attack == 0);
    Hud.moveTo(Input.screenWidth() / 2 - 17 + (this.cursorColumn - 1) * 40 + offsetX, Input.screenHeight() / 2 - 50 + (this.cursorRow - 1) * 40 + offsetY);
    Hud.drawMenu(g);
    switch (this.selectedCommand) {
      case 0:
        return;
      case 1:
        return;
      case 2:
        return;
      case 3:
        return;
      case 4:
        return;
      case 5:
        new StringBuffer().append("保护   ").append(this.protectCount).append("次").toString();
        break;
      default:
        break;
    }
  }

  /**
   * Plays action 4 on the sprite until it ends, drawing the text 2 px higher each frame, and then
   * restores the action the sprite had before.
   */
  private void showLabel(Sprite sprite, int unused, String text) {
    int savedState = sprite.curAction;
    sprite.setAction(4);
    int rise = 0;
    boolean playing = true;

    while (playing) {
      Graphics2 g = Game.getGraphics();
      if (sprite.isActionOver()) {
        playing = false;
      }

      this.drawSceneLayers(g, true);
      g.drawString(text, sprite.posX - 5, sprite.posY - 30 - (rise << 1), 0, 16777215, 0);
      ++rise;
      Game.waitFrame();
    }

    sprite.setAction(savedState);
  }

  /**
   * Blocking popup without an animation. The countdown from 10 stops once it drops below 0, so the
   * text is shown for 11 frames and rises 2 px per frame.
   */
  private void showPopup(String text, int x, int y) {
    int frames = 10;
    boolean showing = true;
    int rise = 0;

    while (showing) {
      Graphics2 g = Game.getGraphics();
      this.drawSceneLayers(g, true);
      g.drawString(text, x - 5, y - 30 - (rise << 1), 0, 16777215, 0);
      if (--frames < 0) {
        showing = false;
      }

      ++rise;
      Game.waitFrame();
    }
  }

  // counts down buffs and applies poison, burn and freeze at the start of a turn
  private void applyStatusEffects() {
    // Slots 0-4 and 9 are timed modifiers: [1] holds the turns left, and [0] holds the value,
    // cleared when the turns run out. Slot 9 adds to speed in the gauge step, so it expires here
    // before the next fill.
    if (this.heroTurn) {
      if (this.heroes[this.activeHeroIndex].statusTable[0][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[0][1]--;
        if (this.heroes[this.activeHeroIndex].statusTable[0][1] == 0) {
          this.heroes[this.activeHeroIndex].statusTable[0][0] = 0;
        }
      }

      if (this.heroes[this.activeHeroIndex].statusTable[1][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[1][1]--;
        if (this.heroes[this.activeHeroIndex].statusTable[1][1] == 0) {
          this.heroes[this.activeHeroIndex].statusTable[1][0] = 0;
        }
      }

      if (this.heroes[this.activeHeroIndex].statusTable[2][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[2][1]--;
        if (this.heroes[this.activeHeroIndex].statusTable[2][1] == 0) {
          this.heroes[this.activeHeroIndex].statusTable[2][0] = 0;
        }
      }

      if (this.heroes[this.activeHeroIndex].statusTable[3][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[3][1]--;
        if (this.heroes[this.activeHeroIndex].statusTable[3][1] == 0) {
          this.heroes[this.activeHeroIndex].statusTable[3][0] = 0;
        }
      }

      if (this.heroes[this.activeHeroIndex].statusTable[4][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[4][1]--;
        if (this.heroes[this.activeHeroIndex].statusTable[4][1] == 0) {
          this.heroes[this.activeHeroIndex].statusTable[4][0] = 0;
        }
      }

      if (this.heroes[this.activeHeroIndex].statusTable[9][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[9][1]--;
        if (this.heroes[this.activeHeroIndex].statusTable[9][1] == 0) {
          this.heroes[this.activeHeroIndex].statusTable[9][0] = 0;
        }
      }

      // Poison (slot 6) and burn (slot 7) deal their stored per-turn value through heal with a
      // negative amount. The result is shown in the hero's text slot, and the status marker is
      // removed on the last turn.
      if (this.heroes[this.activeHeroIndex].statusTable[6][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[6][1]--;
        this.showDamageText(this.heroSprites[this.activeHeroIndex], this.heroes[this.activeHeroIndex].heal(-this.heroes[this.activeHeroIndex].statusTable[6][0]), this.activeHeroIndex);
        this.showLabel(this.heroSprites[this.activeHeroIndex], 4, "毒");
        if (this.heroes[this.activeHeroIndex].statusTable[6][1] == 0) {
          this.hitEffects[this.activeHeroIndex].enable = false;
        }
      }

      if (this.heroes[this.activeHeroIndex].statusTable[7][1] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[7][1]--;
        this.showDamageText(this.heroSprites[this.activeHeroIndex], this.heroes[this.activeHeroIndex].heal(-this.heroes[this.activeHeroIndex].statusTable[7][0]), this.activeHeroIndex);
        this.showLabel(this.heroSprites[this.activeHeroIndex], 4, "灼");
        if (this.heroes[this.activeHeroIndex].statusTable[7][1] == 0) {
          this.hitEffects[this.activeHeroIndex].enable = false;
        }
      }

      // Freeze keeps its turns in [8][0]. Each frozen turn is lost: the gauge goes back to 10 and
      // inBattleTurn is set true again, so the gauge loop goes on.
      if (this.heroes[this.activeHeroIndex].statusTable[8][0] != 0) {
        this.heroes[this.activeHeroIndex].statusTable[8][0]--;
        this.showPopup("定", this.heroSprites[this.activeHeroIndex].posX, this.heroSprites[this.activeHeroIndex].posY);
        this.heroes[this.activeHeroIndex].turnGauge = 10;
        this.inBattleTurn = true;
        if (this.heroes[this.activeHeroIndex].statusTable[8][0] == 0) {
          this.hitEffects[this.activeHeroIndex].enable = false;
        }
      }

      if (this.heroes[this.activeHeroIndex].isDead()) {
        this.heroes[this.activeHeroIndex].clearStatus();
        this.hitEffects[this.activeHeroIndex].enable = false;
        // endBattle returns false only when the party was revived, so in that case the turn goes
        // on.
        if (this.allHeroesDead() && this.endBattle(false)) {
          return;
        }
        // A hero killed by poison or burn loses the turn, like a frozen one; a revived party
        // plays on.
        if (this.heroes[this.activeHeroIndex].isDead()) {
          this.heroes[this.activeHeroIndex].turnGauge = 10;
          this.inBattleTurn = true;
        }
      }
    } else {
      if (this.monsters[this.activeMonsterIndex].statusTable[0][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[0][1]--;
        if (this.monsters[this.activeMonsterIndex].statusTable[0][1] == 0) {
          this.monsters[this.activeMonsterIndex].statusTable[0][0] = 0;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[1][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[1][1]--;
        if (this.monsters[this.activeMonsterIndex].statusTable[1][1] == 0) {
          this.monsters[this.activeMonsterIndex].statusTable[1][0] = 0;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[2][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[2][1]--;
        if (this.monsters[this.activeMonsterIndex].statusTable[2][1] == 0) {
          this.monsters[this.activeMonsterIndex].statusTable[2][0] = 0;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[3][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[3][1]--;
        if (this.monsters[this.activeMonsterIndex].statusTable[3][1] == 0) {
          this.monsters[this.activeMonsterIndex].statusTable[3][0] = 0;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[4][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[4][1]--;
        if (this.monsters[this.activeMonsterIndex].statusTable[4][1] == 0) {
          this.monsters[this.activeMonsterIndex].statusTable[4][0] = 0;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[9][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[9][1]--;
        if (this.monsters[this.activeMonsterIndex].statusTable[9][1] == 0) {
          this.monsters[this.activeMonsterIndex].statusTable[9][0] = 0;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[6][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[6][1]--;
        // Monster text and marker slots are offset by 3 past the hero slots.
        this.showDamageText(this.monsterSprites[this.activeMonsterIndex], this.monsters[this.activeMonsterIndex].heal(-this.monsters[this.activeMonsterIndex].statusTable[6][0]), 3 + this.activeMonsterIndex);
        this.showLabel(this.monsterSprites[this.activeMonsterIndex], 4, "毒");
        if (this.monsters[this.activeMonsterIndex].statusTable[6][1] == 0) {
          this.hitEffects[3 + this.activeMonsterIndex].enable = false;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[7][1] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[7][1]--;
        this.showDamageText(this.monsterSprites[this.activeMonsterIndex], this.monsters[this.activeMonsterIndex].heal(-this.monsters[this.activeMonsterIndex].statusTable[7][0]), 3 + this.activeMonsterIndex);
        this.showLabel(this.monsterSprites[this.activeMonsterIndex], 4, "灼");
        if (this.monsters[this.activeMonsterIndex].statusTable[7][1] == 0) {
          this.hitEffects[3 + this.activeMonsterIndex].enable = false;
        }
      }

      if (this.monsters[this.activeMonsterIndex].statusTable[8][0] != 0) {
        this.monsters[this.activeMonsterIndex].statusTable[8][0]--;
        this.showPopup("定", this.monsterSprites[this.activeMonsterIndex].posX, this.monsterSprites[this.activeMonsterIndex].posY);
        this.monsters[this.activeMonsterIndex].turnGauge = 10;
        this.inBattleTurn = true;
        if (this.monsters[this.activeMonsterIndex].statusTable[8][0] == 0) {
          this.hitEffects[3 + this.activeMonsterIndex].enable = false;
        }
      }

      // A monster killed by poison or burn loses its lasting statuses and its marker. If it was
      // the last one, the battle ends as a win; otherwise its turn is skipped.
      if (this.monsters[this.activeMonsterIndex].isDead()) {
        this.monsters[this.activeMonsterIndex].statusTable[6][1] = 0;
        this.monsters[this.activeMonsterIndex].statusTable[7][1] = 0;
        this.monsters[this.activeMonsterIndex].statusTable[8][0] = 0;
        this.hitEffects[3 + this.activeMonsterIndex].enable = false;
        if (this.allMonstersDead()) {
          this.endBattle(true);
          return;
        }
        this.monsters[this.activeMonsterIndex].turnGauge = 10;
        this.inBattleTurn = true;
      }
    }
  }

  /**
   * Each gauge value is used directly as an x coordinate: hero icons at y 32 and monster icons at
   * y 40. Dead fighters are left off the bar.
   */
  private void drawTurnOrder(Graphics2 g) {
    Hud.drawTurnBar(g, 33);

    for (int i = 0; i < this.heroBars.length; ++i) {
      if (!this.heroes[i].isDead()) {
        this.heroBars[i].animation.draw(g, this.heroes[i].turnGauge, 32, false, false, this.heroBars[i].curFrame);
        this.heroBars[i].advanceFrame();
        Hud.drawHeroMarker(g, this.heroes[i].turnGauge - 3, 32);
      }
    }

    for (int i = 0; i < this.monsterBars.length; ++i) {
      if (!this.monsters[i].isDead()) {
        this.monsterBars[i].animation.draw(g, this.monsters[i].turnGauge, 40, false, false, this.monsterBars[i].curFrame);
        this.monsterBars[i].advanceFrame();
        Hud.drawMonsterMarker(g, this.monsters[i].turnGauge - 3, 40);
      }
    }
  }

  private boolean allMonstersDead() {
    for (int i = 0; i < this.monsters.length; ++i) {
      if (!this.monsters[i].isDead()) {
        return false;
      }
    }

    return true;
  }

  private boolean allHeroesDead() {
    for (int i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].isDead()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Plays the action of whichever side holds the turn, checks for the end of the battle, and sets
   * the actor's gauge back to 10. For heroes, actions[0].effectId chooses the branch: -1 is a
   * melee hit on monsterCursor, 0 is a support skill on the flagged heroes, and anything else hits
   * every flagged monster.
   */
  private void resolveTurn() {
    if (!this.running) {
      return;
    }

    if (this.heroTurn) {
      if (this.actions[0].effectId == -1) {
        // single melee attack: move to the target, strike, return
        Sprite attacker = this.heroSprites[this.activeHeroIndex];
        Sprite target = this.monsterSprites[this.monsterCursor];
        boolean moved = false;
        this.highlightIndex = (byte) (this.heroes.length + this.monsterCursor);

        for (int i = 0; i < this.actionResults.length; ++i) {
          if (this.actionResults[i] != -1) {
            if (!moved && this.actionFlags[i]) {
              // Heroes whose attack is 2 stop 35 px from the target; others stop at 75 px.
              if (attacker.fighter.attack == 2) {
                this.moveToTarget(attacker, target, 35);
              } else {
                this.moveToTarget(attacker, target, 75);
              }

              this.flashing = true;
              this.waitFrames(2, true);
              moved = true;
            }

            this.performHeroAttack(attacker, this.monsterTargetFlags, this.actions[i]);
            // A target that dies gets effect 26 at its place and is hidden. Its poison, burn and
            // freeze turns and its marker are cleared, so they do not tick after death.
            if (target.fighter.isDead()) {
              this.placeEffect(26, this.monsterSprites[this.monsterCursor]);
              this.monsterSprites[this.monsterCursor].visible = false;
              this.monsterSprites[this.monsterCursor].fighter.statusTable[7][1] = 0;
              this.monsterSprites[this.monsterCursor].fighter.statusTable[8][0] = 0;
              this.monsterSprites[this.monsterCursor].fighter.statusTable[6][1] = 0;
              this.hitEffects[3 + this.monsterCursor].enable = false;
              this.waitFrames(5, true);
            }
          }
        }

        this.waitFrames(2, true);
        if (moved) {
          this.returnToPosition(attacker);
        }

        this.flashing = false;
        this.waitFrames(2, true);
      } else if (this.actions[0].effectId == 0) {
        this.highlightIndex = this.targetIndex;
        this.showSkillEffects(this.heroSprites[this.activeHeroIndex], this.heroTargetFlags, this.actions[0], this.heroSprites);
      } else {
        Sprite attacker = this.heroSprites[this.activeHeroIndex];
        byte[] targets = this.monsterTargetFlags;
        boolean anyKilled = false;
        this.highlightIndex = (byte) (this.heroes.length + this.monsterCursor);

        for (int i = 0; i < this.actionResults.length; ++i) {
          if (this.actionResults[i] != -1) {
            this.performHeroAttack(attacker, targets, this.actions[i]);

            // After each action every flagged monster is checked, and the 5-frame pause runs once
            // per action that killed any of them.
            for (int j = 0; j < targets.length; ++j) {
              if (targets[j] != -1 && this.monsterSprites[j].fighter.isDead()) {
                this.placeEffect(26, this.monsterSprites[j]);
                this.monsterSprites[j].visible = false;
                this.monsterSprites[j].fighter.statusTable[7][1] = 0;
                this.monsterSprites[j].fighter.statusTable[8][0] = 0;
                this.monsterSprites[j].fighter.statusTable[6][1] = 0;
                this.hitEffects[j + 3].enable = false;
                anyKilled = true;
              }
            }

            if (anyKilled) {
              this.waitFrames(5, true);
              anyKilled = false;
            }
          }
        }

        this.waitFrames(2, true);
        this.waitFrames(2, true);
      }

      // If the cursor monster still lives, some monster is alive, so the full scan is only needed
      // when it died.
      if (this.monsters[this.monsterCursor].isDead() && this.allMonstersDead()) {
        this.endBattle(true);
        return;
      }

      this.heroes[this.activeHeroIndex].turnGauge = 10;
    } else {
      // The default action is skill 0. Monster types 20 and 21 default to skill 3 with effect 33
      // instead.
      Skill action = new Skill(0, 0);
      if (this.monsters[this.activeMonsterIndex].attack == 20 || this.monsters[this.activeMonsterIndex].attack == 21) {
        (action = new Skill(3, 0)).effectId = 33;
      }

      // monsterSkills[type][0] is the chance; entries 1 to the end are the skills to choose from.
      // Example: a first entry of 30 uses a listed skill when the roll is below 30.
      if (XTools.randomInt(0, 100) < GameData.monsterSkills[this.monsters[this.activeMonsterIndex].attack][0]) {
        action = new Skill(GameData.monsterSkills[this.monsters[this.activeMonsterIndex].attack][XTools.randomInt(1, GameData.monsterSkills[this.monsters[this.activeMonsterIndex].attack].length - 1)], 0);
      }

      int targetCount = action.targetCount;
      byte[] living;
      if ((living = this.livingHeroIndices()).length <= 0) {
        this.endBattle(false);
      } else if (targetCount > 1 && targetCount >= living.length) {
        for (int i = 0; i < this.heroes.length; ++i) {
          if (!this.heroes[i].isDead()) {
            this.heroTargetFlags[i] = 0;
          }
        }
      } else {
        // pick random distinct living heroes
        byte pick = (byte) XTools.randomInt(0, living.length - 1);
        boolean picking = true;

        while (picking) {
          this.heroTargetFlags[living[pick]] = 0;
          if (--targetCount <= 0) {
            picking = false;
          } else {
            // Removing the picked entry keeps later picks distinct. targetIndex ends on the last
            // hero flagged, because the final pass leaves living and pick unchanged.
            living = TextUtil.removeByteAt(living, pick);
            pick = (byte) XTools.randomInt(0, living.length - 1);
          }

          this.targetIndex = living[pick];
        }
      }

      // While a hero is protected, an attack on it is moved to hero 0. Hero 0 is standing beside
      // the protected hero at this point and returns to its own place for a direct attack. The
      // counter for the protected hero's kind and Mate.affection are raised each time.
      if (this.protectedIndex != -1) {
        // This check only matches when the random pick landed on the protected hero itself.
        if (this.protectedIndex == this.targetIndex) {
          // the first hero takes the hit in place of the protected one
          Settings.vars[this.heroes[this.targetIndex].attack + 2]++;
          Mate.affection++;
          this.heroTargetFlags[this.targetIndex] = -1;
          this.targetIndex = 0;
          this.heroTargetFlags[0] = 0;
        } else if (this.targetIndex == 0) {
          this.heroSprites[0].stepTowardDest();
          this.heroSprites[0].initPatrol();
        }
      }

      this.highlightIndex = (byte) (this.heroes.length + this.activeMonsterIndex);
      // Monster melee moves 75 px from targetIndex's sprite, strikes, and walks back. A hero that
      // dies switches to action 6 and loses its poison, burn, freeze and marker.
      if (action.effectId == -1) {
        Sprite attacker = this.monsterSprites[this.activeMonsterIndex];
        Sprite target = this.heroSprites[this.targetIndex];
        Skill[] queue = new Skill[] {action};
        this.moveToTarget(attacker, target, 75);
        this.highlightIndex = (byte) (this.heroes.length + this.activeMonsterIndex);
        this.waitFrames(2, true);

        for (int i = 0; i < queue.length; ++i) {
          if (queue[i] != null) {
            this.performMonsterAttack(attacker, this.heroTargetFlags, queue[i]);
            if (target.fighter.isDead()) {
              target.setAction(6, false);
              this.heroSprites[this.targetIndex].fighter.statusTable[7][1] = 0;
              this.heroSprites[this.targetIndex].fighter.statusTable[8][0] = 0;
              this.heroSprites[this.targetIndex].fighter.statusTable[6][1] = 0;
              this.hitEffects[this.targetIndex].enable = false;
            }
          }
        }

        this.waitFrames(2, true);
        this.returnToPosition(attacker);
        this.waitFrames(2, true);
      } else if (action.effectId == 0) {
        // A monster support skill applies to every living monster, with no picking.
        for (int i = 0; i < this.monsters.length; ++i) {
          if (!this.monsters[i].isDead()) {
            this.monsterTargetFlags[i] = 0;
          }
        }

        this.showSkillEffects(this.monsterSprites[this.activeMonsterIndex], this.monsterTargetFlags, action, this.monsterSprites);
      } else {
        Sprite attacker = this.monsterSprites[this.activeMonsterIndex];
        byte[] targets = this.heroTargetFlags;
        Skill[] queue = new Skill[] {action};
        this.highlightIndex = (byte) (this.heroes.length + this.activeMonsterIndex);

        for (int i = 0; i < queue.length; ++i) {
          if (queue[i] != null) {
            this.performMonsterAttack(attacker, targets, queue[i]);

            for (int j = 0; j < targets.length; ++j) {
              if (targets[j] != -1 && this.heroSprites[j].fighter.isDead()) {
                this.heroSprites[j].setAction(6, false);
                this.heroSprites[j].fighter.statusTable[7][1] = 0;
                this.heroSprites[j].fighter.statusTable[8][0] = 0;
                this.heroSprites[j].fighter.statusTable[6][1] = 0;
                this.hitEffects[j].enable = false;
              }
            }
          }
        }
      }

      // After hero 0 has taken an attack, it moves back 50 px from the protected hero, the same
      // spot it took when the protection began.
      if (this.protectedIndex != -1 && this.targetIndex == 0) {
        this.heroSprites[0].moveTowards(this.heroSprites[this.protectedIndex], 50);
        this.heroSprites[0].initPatrol();
      }

      // A cancelled pick left at -1 becomes hero 0 before it indexes heroes.
      this.targetIndex = this.targetIndex < 0 ? (byte) 0 : this.targetIndex;
      if (this.heroes[this.targetIndex].isDead()) {
        // The protection ends when the hero it concerns has died. This costs one use, and hero 0
        // goes back to its own place.
        if (this.protectedIndex != -1) {
          this.protectedIndex = -1;
          --this.protectCount;
          this.returnToPosition(this.heroSprites[0]);
          this.heroSprites[0].restartAction();
        }

        if (this.allHeroesDead() && this.endBattle(false)) {
          return;
        }
      }

      this.monsters[this.activeMonsterIndex].turnGauge = 10;
    }

    this.resetAfterTurn();
  }

  private void setHeroesAnim(int unused) {
    for (int i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].isDead()) {
        this.heroSprites[i].setAction(7);
      }
    }
  }

  /**
   * Rewards after a win, written into buffer as "|"-separated text. Example: calcExp gives 90; the
   * first hero's dodge of 25 halves it to 45; isUnlocked(6) multiplies it by 4 to 180; two living
   * heroes get 90 each.
   */
  private void appendResult(StringBuffer buffer) {
    int exp = GameData.calcExp(this.heroes, this.monsters);
    if (this.heroes[0].dodge > 20) {
      exp /= 2;
    }

    SmsRewardGame handler = Game.getPlatform();
    Game.getPlatform();
    if (handler.isUnlocked(6)) {
      exp <<= 2;
    }

    int alive = 0;

    for (int i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].isDead()) {
        ++alive;
      }
    }

    // Each living hero gets at least 1 exp, even when the total is smaller than the number of
    // living heroes.
    int share = Math.max(1, exp / alive);

    for (int i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].isDead()) {
        buffer.append(this.heroes[i].name);
        // A hero whose dodge is 300 or more gets addExp(0), so it still appears in the text but
        // gains nothing.
        if (this.heroes[i].dodge < 300) {
          this.heroes[i].addExp(share, buffer);
        } else {
          this.heroes[i].addExp(0, buffer);
        }

        buffer.append("|");
      }
    }

    // Gold is the GameData.calcGold total plus a flat 10.
    Mate.addGold(GameData.calcGold(this.heroes, this.monsters) + 10, buffer);

    for (int i = 0; i < this.monsters.length; ++i) {
      // drop table entries are {item id, chance} pairs
      for (int j = 0; j < GameData.dropTable[this.monsters[i].attack].length / 2; ++j) {
        int itemId = GameData.dropTable[this.monsters[i].attack][j << 1];
        int chance = GameData.dropTable[this.monsters[i].attack][(j << 1) + 1];
        // Each pair drops independently. Zero or negative item ids are skipped, and a chance of 5
        // passes on rolls from 0 to 5.
        if (itemId > 0 && XTools.randomInt(0, 100) <= chance) {
          Item item = new Item(itemId, 1);
          Mate.addOne(item.id);
          buffer.append("|");
          buffer.append("获得");
          buffer.append(item.name);
        }
      }
    }
  }

  /**
   * Ends the battle and shows the result. It returns true when the battle is over and false when
   * the lost party was revived, which turns running back on. Callers test the result before
   * leaving a turn.
   */
  private boolean endBattle(boolean won) {
    this.running = false;
    this.won = won;
    StringBuffer buffer = new StringBuffer();
    if (won) {
      // On a win the living heroes play action 7 for 15 frames before the reward dialog.
      this.setHeroesAnim(7);
      this.waitFrames(15, false);
      this.appendResult(buffer);
      MenuScreen.showDialog(Image2.load("/k_win.png"), null, buffer.toString(), null, this);
      return true;
    }

    this.waitFrames(4, false);
    this.waitFrames(1, false);
    // With the platform enabled, a true result from sendSms(13) after the loss dialog restores
    // every hero's vitals and resumes the battle.
    if (Game.getPlatform().isEnabled()) {
      MenuScreen.showDialogSimple(Image2.load("/k_lose.png"), null, "很遗憾|队伍全灭");
      SmsRewardGame handler = Game.getPlatform();
      Game.getPlatform();
      if (handler.sendSms(13)) {
        // revive the party and continue the battle
        this.waitFrames(2, false);

        for (int i = 0; i < this.heroes.length; ++i) {
          this.heroes[i].fillVitals();
          this.heroSprites[i].restartAction();
        }

        this.running = true;
        return false;
      }

      return true;
    }

    MenuScreen.showDialogSimple(Image2.load("/k_lose.png"), null, "很遗憾|队伍全灭");
    return true;
  }

  /**
   * Sends each active slide effect toward its flagged target and blocks until all of them arrive.
   * The destination is 30 px on the near side of the target, at 20 px per frame on each axis.
   * Example: an effect at x 200 aiming at a target at x 40 heads for 70; once it reaches 80 it is
   * within 20, snaps to 70 and stops.
   */
  private void moveSlideEffects(byte[] targets, Sprite[] sprites) {
    // Returns at once when no slide is active, which is the normal case for actions without one.
    if (allSlidesIdle(this.slideSprites)) {
      return;
    }

    boolean moving = true;

    for (int i = 0; i < targets.length; ++i) {
      if (targets[i] != -1) {
        Actor effect = this.slideSprites[i];
        Actor target = sprites[i];
        if (effect.posX > target.posX) {
          effect.destX = target.posX + 30;
          effect.vX = -20;
        } else {
          effect.destX = target.posX - 30;
          effect.vX = 20;
        }

        if (effect.posY > target.posY) {
          effect.destY = target.posY;
          effect.vY = -20;
        } else {
          effect.destY = target.posY;
          effect.vY = 20;
        }
      }
    }

    while (moving) {
      Graphics2 g = Game.getGraphics();
      this.highlightIndex = (byte) (this.heroes.length + this.monsterCursor);
      this.drawSceneLayers(g, true);

      for (int i = 0; i < targets.length; ++i) {
        if (targets[i] != -1) {
          Actor effect = this.slideSprites[i];
          if (Math.abs(effect.posX - effect.destX) < 20) {
            effect.vX = 0;
            effect.posX = effect.destX;
          }

          if (Math.abs(effect.posY - effect.destY) < 20) {
            effect.vY = 0;
            effect.posY = effect.destY;
          }

          // A slot is disabled once both axes have snapped, and the loop ends when every slot is
          // idle.
          if (effect.vY == 0 && effect.vX == 0) {
            this.slideSprites[i].enable = false;
          }

          this.slideSprites[i].move();
        }
      }

      if (allSlidesIdle(this.slideSprites)) {
        moving = false;
      }

      Game.waitFrame();
    }
  }

  private static boolean allSlidesIdle(Sprite[] sprites) {
    for (int i = 0; i < sprites.length; ++i) {
      if (sprites[i].enable) {
        return false;
      }
    }

    return true;
  }

  // splits total into count hits with increasing weights 1..count
  private static int[] splitDamage(int total, int count) {
    // Example: total 100 in 3 hits gives weightSum 6 and parts 16, 33 and 50, and the last part
    // takes the remaining 1 to make 51. Each part is at least 1, so for very small totals the last
    // part can shrink: 2 in 3 hits becomes 1, 1, 0.
    int[] parts = new int[count];
    int weightSum = (count + 1) * count / 2;
    int assigned = 0;

    for (int i = 0; i < parts.length; ++i) {
      int part = Math.max(1, total * (i + 1) / weightSum);
      parts[i] = part;
      assigned += part;
    }

    parts[count - 1] += total - assigned;
    return parts;
  }

  /**
   * Blocks until the sprite's current action ends, then restarts it and clears its lock. The scene
   * is drawn without the effect pool while waiting.
   */
  private void waitSpriteIdle(Sprite sprite) {
    boolean waiting = true;

    while (waiting) {
      Graphics2 g = Game.getGraphics();
      if (sprite.isActionOver()) {
        sprite.restartAction();
        sprite.locked = false;
        waiting = false;
      }

      this.drawSceneLayers(g, false);
      Game.waitFrame();
    }
  }

  /**
   * Plays one hero action against every flagged monster. Damage is worked out per target up front
   * and split over the action's hit frames; on each hit frame one part is dealt, may crit, and
   * shows a number. Melee ends when the attacker finishes; effect actions end when the effect pool
   * is empty. Status effects are applied at the end.
   */
  private boolean performHeroAttack(Sprite attacker, byte[] targets, Skill action) {
    boolean attacking = true;
    attacker.setAction(action.animId, true);
    int hpBefore = 0;
    int[] damage = new int[targets.length];
    byte[] hitState = new byte[targets.length];

    for (int i = 0; i < damage.length; ++i) {
      if (targets[i] != -1) {
        if (action.effectId != -1) {
          // An action whose hitFrames contain -1 uses a travelling slide effect instead of a fixed
          // one. hitState 1 makes the first hit land as soon as moveSlideEffects has blocked until
          // the slide arrives.
          if (!TextUtil.containsShort(-1, action.hitFrames)) {
            this.placeEffect(action.effectId, this.monsterSprites[i]);
          } else {
            this.placeSlideEffect(action.effectId, attacker, i);
            hitState[i] = 1;
          }
        }

        damage[i] = attacker.calcDamage(this.monsterSprites[i], action);
        // A miss (-1) moves the monster back 15 px and records a -1 number. The shift is undone
        // after the loop.
        if (damage[i] == -1) {
          this.monsterSprites[i].posX -= 15;
          this.addDamageNumber(-1, i);
        }
      }
    }

    if (attacker.fighter instanceof Mate) {
      ((Mate) attacker.fighter).countSkillHit(action);
    }

    int[] hitCount = new int[targets.length];
    int[][] hitDamage = new int[targets.length][0];

    for (int i = 0; i < hitDamage.length; ++i) {
      if (this.monsterTargetFlags[i] != -1) {
        hitDamage[i] = splitDamage(damage[i], action.hitFrames.length);
      }

      hitCount[i] = 0;
    }

    short frame = 0;
    if (action.effectId != -1) {
      this.waitSpriteIdle(attacker);
    }

    while (attacking) {
      Graphics2 g = Game.getGraphics();
      this.highlightIndex = (byte) (this.heroes.length + this.monsterCursor);
      this.drawSceneLayers(g, true);
      // For effect actions the attacker is locked from frame 3 on.
      if (action.effectId != -1 && frame >= 3) {
        attacker.locked = true;
      }

      this.moveSlideEffects(this.monsterTargetFlags, this.monsterSprites);

      for (int i = 0; i < this.monsterTargetFlags.length; ++i) {
        if (this.monsterTargetFlags[i] != -1) {
          if (damage[i] != -1) {
            if (!XTools.contains(frame, action.hitFrames) && hitState[i] != 1) {
              if (this.monsterSprites[i].curAction == 0 || this.monsterSprites[i].isActionOver()) {
                this.monsterSprites[i].restartAction();
              }
            } else {
              this.placeEffect(23, this.monsterSprites[i]);
              if (this.monsterSprites[i].fighter instanceof Monster) {
                hpBefore = this.monsterSprites[i].fighter.hp;
              }

              if (attacker.fighter instanceof Mate) {
                int roll = XTools.randomInt(0, 1000);
                Mate hero = (Mate) attacker.fighter;
                // The crit roll runs from 0 to 1000 against critBonus plus the slot-1 modifier,
                // and a crit multiplies that hit by 1.5. Example: 80 becomes 120, and the screen
                // flashes.
                if (roll <= hero.critBonus + hero.statusTable[1][0]) {
                  hitDamage[i][hitCount[i]] = hitDamage[i][hitCount[i]] * 150 / 100;
                  this.startFlashing(action);
                }
              }

              this.monsterSprites[i].fighter.takeDamage(hitDamage[i][hitCount[i]]);
              this.addDamageNumber(hitDamage[i][hitCount[i]], i);
              if (this.monsterSprites[i].fighter instanceof Monster) {
                this.accumulatedExp += (hpBefore - this.monsterSprites[i].fighter.hp) * Hud.expScale / this.monsterSprites[i].fighter.maxHp;
              }

              hitCount[i]++;
              hitState[i] = 2;
              this.monsterSprites[i].setAction(4);
            }

            if (XTools.contains(frame, action.shakeFrames)) {
              this.setEffectMode(1);
            }
          }

          if (action.effectId == -1) {
            // While the target is still in its hit action the attacker stays unlocked, so the
            // melee swing keeps playing until both finish.
            if (this.monsterSprites[i].curAction == 4 && !this.monsterSprites[i].isActionOver()) {
              attacker.locked = false;
            } else if (attacker.isFinished()) {
              attacking = false;
              this.monsterSprites[i].restartAction();
              attacker.locked = true;
            }
          }
        }
      }

      ++frame;
      if (action.effectId != -1 && this.allEffectsDone()) {
        for (int i = 0; i < this.monsterTargetFlags.length; ++i) {
          if (this.monsterTargetFlags[i] != -1) {
            this.monsterSprites[i].restartAction();
          }
        }

        attacker.locked = true;
        attacking = false;
      }

      Game.waitFrame();
    }

    // Stops any shake that shakeFrames started.
    this.setEffectMode(0);

    for (int i = 0; i < damage.length; ++i) {
      if (targets[i] != -1 && damage[i] == -1) {
        this.monsterSprites[i].posX += 15;
      }
    }

    // Hero effects use marker slots from 3 upward, because the targets are monsters.
    this.applyActionEffects(attacker, action, targets, this.monsterSprites, 3, damage);
    attacker.restartAction();
    return true;
  }

  /**
   * One roll per action decides poison (below 30), burn (below 30) and freeze (below 20), in that
   * order, and each of these clears the others. On a roll of 10, a skill with both poison and
   * freeze therefore ends with only freeze. Self buffs always apply to the attacker, with turns
   * from statusTurns. Missed targets (-1 damage) get no status.
   */
  private void applyActionEffects(Sprite attacker, Skill action, byte[] targets, Sprite[] sprites, int effectOffset, int[] damage) {
    int roll = XTools.randomInt(0, 100);
    if (action.statusTurns[0] > 0) {
      attacker.fighter.statusTable[0][0] = action.duration;
      attacker.fighter.statusTable[0][1] = action.statusTurns[0];
    }

    if (action.statusTurns[1] > 0) {
      attacker.fighter.statusTable[1][0] = action.cooldown;
      attacker.fighter.statusTable[1][1] = action.statusTurns[1];
    }

    if (action.statusTurns[2] > 0) {
      attacker.fighter.statusTable[2][0] = action.range;
      attacker.fighter.statusTable[2][1] = action.statusTurns[2];
    }

    if (action.statusTurns[3] > 0) {
      attacker.fighter.statusTable[3][0] = action.baseDamage;
      attacker.fighter.statusTable[3][1] = action.statusTurns[3];
    }

    if (action.statusTurns[4] > 0) {
      attacker.fighter.statusTable[4][0] = action.minLevel;
      attacker.fighter.statusTable[4][1] = action.statusTurns[4];
    }

    if (action.statusTurns[9] > 0) {
      attacker.fighter.statusTable[9][0] = action.costMp;
      attacker.fighter.statusTable[9][1] = action.statusTurns[9];
    }

    // poison
    if (action.statusTurns[6] > 0 && roll < 30) {
      for (int i = 0; i < targets.length; ++i) {
        if (targets[i] != -1 && damage[i] != -1) {
          this.placeHitEffect(29, sprites[i], i + effectOffset);
          sprites[i].fighter.statusTable[7][1] = 0;
          sprites[i].fighter.statusTable[8][0] = 0;
          // Poison deals 30% of a second calcDamage result each turn, and burn deals 20%. Example:
          // 50 gives poison 15 or burn 10.
          sprites[i].fighter.statusTable[6][0] = attacker.calcDamage(sprites[i], action) * 30 / 100;
          sprites[i].fighter.statusTable[6][1] = action.statusTurns[6];
        }
      }
    }

    // burn
    if (action.statusTurns[7] > 0 && roll < 30) {
      for (int i = 0; i < targets.length; ++i) {
        if (targets[i] != -1 && damage[i] != -1) {
          sprites[i].fighter.statusTable[6][1] = 0;
          this.placeHitEffect(34, sprites[i], i + effectOffset);
          sprites[i].fighter.statusTable[8][0] = 0;
          sprites[i].fighter.statusTable[7][0] = attacker.calcDamage(sprites[i], action) * 20 / 100;
          sprites[i].fighter.statusTable[7][1] = action.statusTurns[7];
        }
      }
    }

    // freeze
    if (action.statusTurns[8] > 0 && roll < 20) {
      for (int i = 0; i < targets.length; ++i) {
        if (targets[i] != -1 && damage[i] != -1) {
          sprites[i].fighter.statusTable[6][1] = 0;
          sprites[i].fighter.statusTable[7][1] = 0;
          this.placeHitEffect(28, sprites[i], i + effectOffset);
          sprites[i].fighter.statusTable[8][0] = action.statusTurns[8];
        }
      }
    }
  }

  /**
   * Mirror of performHeroAttack for a monster hitting flagged heroes. Without an effect, the hit
   * frames come from GameData.skillHitFrames for the monster's type; a skill with an effect uses
   * its own. Each hit raises the hero's rage.
   */
  private boolean performMonsterAttack(Sprite attacker, byte[] targets, Skill action) {
    boolean attacking = true;
    attacker.setAction(action.animId, true);
    int[] damage = new int[targets.length];
    int[] hitCount = new int[targets.length];
    int[][] hitDamage = new int[targets.length][0];
    byte[] hitState = new byte[targets.length];
    short[] hitFrames = GameData.skillHitFrames[attacker.fighter.attack];

    for (int i = 0; i < targets.length; ++i) {
      if (targets[i] != -1) {
        damage[i] = attacker.calcDamage(this.heroSprites[i], action);
        if (damage[i] == -1) {
          // Heroes dodge to the right (+15), the opposite of monsters, and the shift is undone
          // after the loop.
          this.heroSprites[i].posX += 15;
          this.addDamageNumber(-1, i);
        }

        if (action.effectId != -1) {
          if (!TextUtil.containsShort(-1, action.hitFrames)) {
            this.placeEffect(action.effectId, this.heroSprites[i]);
          } else {
            this.placeSlideEffect(action.effectId, attacker, i);
            hitState[i] = 1;
          }

          hitFrames = action.hitFrames;
        }

        hitDamage[i] = splitDamage(damage[i], hitFrames.length);
      }
    }

    short frame = 0;
    if (action.effectId != -1) {
      this.waitSpriteIdle(attacker);
    }

    this.highlightIndex = this.targetIndex;

    while (attacking) {
      Graphics2 g = Game.getGraphics();
      this.drawSceneLayers(g, true);
      if (action.effectId != -1 && frame >= 3) {
        attacker.locked = true;
      }

      this.moveSlideEffects(targets, this.heroSprites);

      for (int i = 0; i < this.heroTargetFlags.length; ++i) {
        if (this.heroTargetFlags[i] != -1) {
          if (damage[i] != -1) {
            if (!XTools.contains(frame, hitFrames) && hitState[i] != 1) {
              if (this.heroSprites[i].curAction == 0 || this.heroSprites[i].curAction == 5 || this.heroSprites[i].isActionOver()) {
                this.heroSprites[i].restartAction();
              }
            } else {
              this.placeEffect(23, this.heroSprites[i]);
              // Monster crits roll from 0 to 100 against 20 plus the attacker's slot-1 modifier,
              // and multiply the hit by 1.2.
              if (XTools.randomInt(0, 100) <= 20 + attacker.fighter.statusTable[1][0]) {
                hitDamage[i][hitCount[i]] = hitDamage[i][hitCount[i]] * 120 / 100;
                this.startFlashing(action);
              }

              this.heroSprites[i].fighter.takeDamage(hitDamage[i][hitCount[i]]);
              this.heroes[i].increaseRage();
              this.addDamageNumber(hitDamage[i][hitCount[i]], i);
              hitCount[i]++;
              hitState[i] = 2;
              this.heroSprites[i].setAction(4);
            }
          }

          if (action.effectId == -1) {
            if (this.heroSprites[i].curAction == 4 && !this.heroSprites[i].isActionOver()) {
              attacker.locked = false;
            } else if (attacker.isFinished()) {
              attacking = false;
              this.heroSprites[i].restartAction();
              attacker.locked = true;
            }
          }
        }
      }

      ++frame;
      if (action.effectId != -1 && this.allEffectsDone()) {
        for (int i = 0; i < this.heroTargetFlags.length; ++i) {
          if (this.heroTargetFlags[i] != -1) {
            this.heroSprites[i].restartAction();
            attacker.locked = true;
          }
        }

        attacking = false;
      }

      Game.waitFrame();
    }

    this.setEffectMode(0);

    for (int i = 0; i < damage.length; ++i) {
      if (this.heroTargetFlags[i] != -1) {
        if (damage[i] == -1) {
          this.heroSprites[i].posX -= 15;
        } else {
          // Heroes that took damage have their stats recalculated at once.
          this.heroes[i].recalcStats();
        }
      }
    }

    // Monster melee (effect -1) never applies statuses or self buffs.
    if (action.effectId != -1) {
      this.applyActionEffects(attacker, action, targets, this.heroSprites, 0, damage);
    }

    attacker.restartAction();
    return true;
  }

  /**
   * Refuses, with a message, an item that would restore full HP or full MP, or one used on a dead
   * hero unless cures[3] is 1. Otherwise it plays effect 0 on the target and applies the item to
   * heroes[targetIndex], so target must be that hero's sprite.
   */
  public final boolean useItem(Sprite target, Item item) {
    if (item.hpBonus + item.hpPercent != 0 && target.fighter.hp == target.fighter.maxHp) {
      MenuScreen.showMessageFlag("目标生命已满", false);
      return false;
    }

    if (item.mpBonus + item.mpPercent != 0 && target.fighter.mp == target.fighter.maxMp) {
      MenuScreen.showMessageFlag("目标真气已满", false);
      return false;
    }

    if (target.fighter.isDead() && item.cures[3] != 1) {
      MenuScreen.showMessageFlag("目标已死亡", false);
      return false;
    }

    boolean waiting = true;
    int delay = 10;
    target.restartAction();
    this.placeEffect(0, target);
    this.highlightIndex = this.targetIndex;

    while (waiting) {
      Graphics2 g = Game.getGraphics();
      // delay-- tests the old value, so the item takes effect on the 12th frame, when the old
      // value is -1.
      if (delay-- < 0) {
        int amount;
        // Both signs show a "+" value: gains use the centered style, while a negative result is
        // negated and drawn in the bold style.
        if ((amount = this.heroes[this.targetIndex].useConsumable(item, false)) > 0) {
          this.showDamageTextAt(target, amount, true, this.targetIndex);
        } else if (amount < 0) {
          this.showDamageText(target, -amount, this.targetIndex);
        }

        waiting = false;
      }

      this.heroSprites[this.targetIndex].restartAction();
      this.drawSceneLayers(g, true);
      Game.waitFrame();
    }

    this.heroSprites[this.targetIndex].restartAction();
    return true;
  }

  /**
   * Like useItem's checks, for a single-target healing skill on the picked hero: refused, with a
   * message and the pick cleared, when the target is dead (unless the skill revives) or at full HP.
   */
  public final boolean healAllowed(Skill action) {
    Mate target = this.heroes[this.targetIndex];
    // No check applies unless the skill targets type 0 and actually heals. Revival then depends on
    // statusTurns[5] being 1, the same flag showSkillEffects uses.
    String refusal = action.targetType != 0 || action.healAmount + action.healPercent == 0 ? null
        : target.isDead() && action.statusTurns[5] != 1 ? "目标已死亡" : target.hp == target.maxHp ? "目标生命已满" : null;
    if (refusal != null) {
      MenuScreen.showMessageFlag(refusal, true);
      // A refused pick leaves no hero flagged.
      this.heroTargetFlags = TextUtil.fillByteArray(this.heroTargetFlags, -1);
    }
    return refusal == null;
  }

  /**
   * Applies a support skill to every flagged sprite: the timed buffs, the cures for poison, freeze
   * and burn, and the heal. Each target then shows the first positive value in slot order, or for
   * a cure removes its marker. The scene then plays for 10 frames.
   */
  private void showSkillEffects(Sprite caster, byte[] targets, Skill action, Sprite[] sprites) {
    caster.restartAction();

    for (int i = 0; i < targets.length; ++i) {
      if (targets[i] != -1) {
        this.placeEffect(0, sprites[i]);
        Fighter fighter = sprites[i].fighter;
        // one value per status slot plus the healed amount at the end
        int[] shown = new int[action.statusTurns.length + 1];
        if (action.statusTurns[0] > 0) {
          shown[0] = fighter.statusTable[0][0] = action.duration;
          fighter.statusTable[0][1] = action.statusTurns[0];
        }

        if (action.statusTurns[1] > 0) {
          shown[1] = fighter.statusTable[1][0] = action.cooldown;
          fighter.statusTable[1][1] = action.statusTurns[1];
        }

        if (action.statusTurns[2] > 0) {
          // The slot-2 value scales with the target. Example: range 20 on a hero with attackBonus
          // 150 gives 20*150/100 = 30.
          shown[2] = fighter.statusTable[2][0] = action.range * (fighter instanceof Mate ? ((Mate) fighter).attackBonus : ((Monster) fighter).attackPower) / 100;
          fighter.statusTable[2][1] = action.statusTurns[2];
        }

        if (action.statusTurns[3] > 0) {
          // Slot 3 adds minLevel percent of the target's defense to baseDamage.
          shown[3] = fighter.statusTable[3][0] = action.baseDamage + action.minLevel * fighter.defense / 100;
          fighter.statusTable[3][1] = action.statusTurns[3];
        }

        if (action.statusTurns[4] > 0) {
          shown[4] = fighter.statusTable[4][0] = action.minLevel;
          fighter.statusTable[4][1] = action.statusTurns[4];
        }

        if (action.statusTurns[6] > 0) {
          shown[6] = -1;
          fighter.statusTable[6][0] = fighter.statusTable[6][1] = 0;
        }

        if (action.statusTurns[8] > 0) {
          shown[8] = -1;
          fighter.statusTable[8][0] = 0;
        }

        if (action.statusTurns[7] > 0) {
          shown[7] = -1;
          fighter.statusTable[7][0] = fighter.statusTable[7][1] = 0;
        }

        shown[shown.length - 1] = action.healAmount + fighter.maxHp * action.healPercent / 100;
        // Dead targets are healed only by skills with statusTurns[5] equal to 1.
        if (!fighter.isDead() || action.statusTurns[5] == 1) {
          fighter.heal(shown[shown.length - 1]);
        }

        int first = 0;

        for (int j = 0; j < shown.length; ++j) {
          if (shown[j] > 0 || shown[j] == -1) {
            first = shown[j];
            break;
          }
        }

        // A positive value such as a buff or the heal is shown as a number. A cure (-1) removes
        // the marker from the caster's side: hero slots on hero turns, monster slots + 3
        // otherwise.
        if (first > 0) {
          this.showDamageTextAt(sprites[i], first, false, i);
        } else if (first == -1) {
          if (this.heroTurn) {
            this.hitEffects[i].enable = false;
          } else {
            this.hitEffects[i + 3].enable = false;
          }
        }
      }
    }

    this.waitFrames(10, true);

    for (int i = 0; i < targets.length; ++i) {
      if (targets[i] != -1) {
        sprites[i].restartAction();
      }
    }
  }

  private void waitFramesRestarting(int frames) {
    this.waitFrames(frames, true);
  }

  /**
   * Draws frames full frames with effects. When restart is true, it first restarts the current
   * hero's and monster's actions so they are not frozen on a last frame.
   */
  private void waitFrames(int frames, boolean restart) {
    if (restart) {
      this.heroSprites[this.activeHeroIndex].restartAction();
      this.monsterSprites[this.activeMonsterIndex].restartAction();
    }

    while (frames-- > 0) {
      Graphics2 g = Game.getGraphics();
      this.drawSceneLayers(g, true);
      Game.waitFrame();
    }
  }

  /**
   * Plays action 26 of the effect animation once at the given point and blocks until it ends. The
   * actor is created on first use from effectPool[0]'s animation.
   */
  private void playBlink(int x, int y) {
    if (this.blinkActor == null) {
      this.blinkActor = new Actor(this.effectPool[0].getAnimation());
    }

    this.blinkActor.posX = x;
    this.blinkActor.posY = y;
    this.blinkActor.setAction(26, true);

    while (!this.blinkActor.isActionOver()) {
      Graphics2 g = Game.getGraphics();
      this.drawSceneLayers(g, true);
      this.blinkActor.draw(g, 0, 0);
      this.blinkActor.advanceFrame();
      Game.waitFrame();
    }
  }

  /**
   * The sprite is hidden while it jumps: one blink where it stood, then it is placed distance px
   * from the target, and a second blink there.
   */
  private void moveToTarget(Sprite sprite, Sprite target, int distance) {
    sprite.visible = false;
    this.playBlink(sprite.posX, sprite.posY);
    sprite.moveTowards(target, distance);
    sprite.initPatrol();
    this.waitFrames(2, true);
    this.playBlink(sprite.posX, sprite.posY);
    sprite.visible = true;
  }

  /**
   * The movement loop neither draws nor waits for a frame. The trip back happens between the two
   * blinks, and only the final position and pose are seen.
   */
  private void returnToPosition(Sprite sprite) {
    sprite.visible = false;
    this.playBlink(sprite.posX, sprite.posY);
    boolean moving = true;
    sprite.stepTowardDest();

    while (moving) {
      sprite.move();
      if (Math.abs(sprite.posX - sprite.destX) < 20) {
        sprite.vX = 0;
        sprite.posX = sprite.destX;
      }

      if (Math.abs(sprite.posY - sprite.destY) < 20) {
        sprite.vY = 0;
        sprite.posY = sprite.destY;
      }

      if (sprite.vY == 0 && sprite.vX == 0) {
        // below 30% health the fighter shows its weak pose
        if (sprite.fighter.hp >= sprite.fighter.maxHp * 3 / 10) {
          sprite.setAction(0);
        } else {
          sprite.setAction(5);
        }

        moving = false;
      }
    }

    this.playBlink(sprite.posX, sprite.posY);
    sprite.visible = true;
  }

  public final void drawScene(Graphics2 g) {
    this.drawSceneLayers(g, true);
  }

  /**
   * Draw order: backdrop, fighters, flash, effects, status markers, status panel, damage numbers,
   * texts, and then the turn bar, which is left off on 176-wide screens. The flash clears over the
   * fighters, and the effects are drawn after it.
   */
  private void drawSceneLayers(Graphics2 g, boolean showEffects) {
    this.drawBackdrop(g);
    this.drawCharacters(g);
    this.applyFlash(g);
    this.drawEffectPool(g, showEffects);
    this.drawHitEffects(g);
    this.highlightIndex = this.highlightIndex < 0 ? (byte) 0 : this.highlightIndex;
    if (this.highlightIndex < this.heroes.length) {
      Hud.drawHeroStatus(g, this.heroes[this.highlightIndex], heroHeads[this.highlightIndex]);
    } else {
      Hud.drawMonsterStatus(g, this.monsters[this.highlightIndex - this.heroes.length], this.monsterImage);
    }

    this.drawDamageNumbers(g);
    this.drawFloatingTexts(g);
    if (Input.screenWidth() != 176) {
      this.drawTurnOrder(g);
    }
  }

  /**
   * Whichever side holds the turn is drawn last, so it appears on top. Dead monsters are not
   * drawn, but their frames keep advancing.
   */
  private void drawCharacters(Graphics2 g) {
    if (this.heroTurn) {
      // During this attack, every hero whose attack is 2 is skipped in the party pass; the active
      // one is drawn straight after the monster under the cursor.
      if (this.heroes[this.activeHeroIndex].attack == 2 && this.flashing) {
        // draw the attacking hero right after its target so it overlaps correctly
        for (int i = 0; i < this.monsterSprites.length; ++i) {
          if (!this.monsters[i].isDead()) {
            this.monsterSprites[i].draw(g, 0, 0);
          }

          this.monsterSprites[i].advanceFrame();
          if (this.monsterCursor == i) {
            this.heroSprites[this.activeHeroIndex].draw(g, 0, 0);
            this.heroSprites[this.activeHeroIndex].advanceFrame();
          }
        }

        for (int i = 0; i < this.heroSprites.length; ++i) {
          if (this.heroes[i].attack != 2) {
            this.heroSprites[i].draw(g, 0, 0);
            this.heroSprites[i].advanceFrame();
          }
        }

        return;
      }

      for (int i = 0; i < this.monsterSprites.length; ++i) {
        if (!this.monsters[i].isDead()) {
          this.monsterSprites[i].draw(g, 0, 0);
        }

        this.monsterSprites[i].advanceFrame();
      }

      for (int i = 0; i < this.heroSprites.length; ++i) {
        this.heroSprites[i].draw(g, 0, 0);
        this.heroSprites[i].advanceFrame();
      }

      return;
    }

    for (int i = 0; i < this.heroSprites.length; ++i) {
      this.heroSprites[i].draw(g, 0, 0);
      this.heroSprites[i].advanceFrame();
    }

    for (int i = 0; i < this.monsterSprites.length; ++i) {
      if (!this.monsters[i].isDead()) {
        this.monsterSprites[i].draw(g, 0, 0);
      }

      this.monsterSprites[i].advanceFrame();
    }
  }

  /**
   * Clears the screen every frame, then draws the background unless effectMode withholds it. In
   * mode 1 the timer counts down and, once used up, is reset to 5 and the mode drops back to 0.
   */
  private void drawBackdrop(Graphics2 g) {
    g.clearScreen(0);
    switch (this.effectMode) {
      case 1:
        if (this.effectTimer-- > 0) {
          XTools.randomInt(0, 2);
          XTools.randomInt(0, 2);
          XTools.randomInt(0, 4);
          XTools.randomInt(0, 4);
          break;
        }

        this.effectTimer = 5;
        this.setEffectMode(0);
        break;
      case 2:
        return;
      case 3:
        if (Game.getFrameCount() % 2 == 0) {
          return;
        }
        break;
      default:
        break;
    }

    this.shakeOffsetX = 0;
    this.shakeOffsetY = 0;
    if (this.backgroundImage != null) {
      g.drawImage(this.backgroundImage, 0, 0, 0);
    }
  }

  /**
   * Mode 1 starts with 7 frames: effectTimer-- > 0 holds for 7 draws, and the 8th switches back.
   */
  private void setEffectMode(int effectMode) {
    this.effectMode = effectMode;
    switch (effectMode) {
      case 1:
        this.effectTimer = 7;
        break;
      default:
        break;
    }
  }

  /**
   * startFlashing sets the timer to 3. Frames with timer 3 and 1 clear the screen to the flash
   * colour, frames with 2 and 0 do not, and at -1 the flash ends. flashColor 1 uses one colour and
   * any other non-zero value the other.
   */
  private void applyFlash(Graphics2 g) {
    if (this.flashColor != 0) {
      if (this.flashTimer < 0) {
        this.flashColor = 0;
        return;
      }

      if (this.flashTimer-- % 2 == 1) {
        if (this.flashColor == 1) {
          g.clearScreen(16777215);
          return;
        }

        g.clearScreen(16711680);
      }
    }
  }

  /**
   * Numbers appear above the side being hit, using Hud slots i + 3 for monsters and i for heroes,
   * and only for flagged targets.
   */
  private void drawDamageNumbers(Graphics2 g) {
    if (this.damageFrames-- > 0) {
      if (this.heroTurn) {
        for (int i = 0; i < this.monsterTargetFlags.length; ++i) {
          if (this.monsterTargetFlags[i] != -1) {
            Hud.drawDamageNumbers(g, this.damageHits[i], this.damageNumbers[i], this.monsterSprites[i].posX, this.monsterSprites[i].posY, i + 3);
          }
        }

        return;
      }

      for (int i = 0; i < this.heroTargetFlags.length; ++i) {
        if (this.heroTargetFlags[i] != -1) {
          Hud.drawDamageNumbers(g, this.damageHits[i], this.damageNumbers[i], this.heroSprites[i].posX, this.heroSprites[i].posY, i);
        }
      }
    }
  }

  /**
   * A miss stores -1 in both the hit count and the last value. Any value restarts the 10-frame
   * display, so the numbers stay until 10 frames after the last hit.
   */
  private void addDamageNumber(int damage, int index) {
    if (damage != -1) {
      ++this.damageHits[index];
      this.lastDamage[index] = damage;
    } else {
      this.damageHits[index] = -1;
      this.lastDamage[index] = -1;
    }

    this.damageFrames = 10;
    this.damageNumbers[index][TextUtil.indexOfZero(this.damageNumbers[index], 0)] = this.lastDamage[index];
  }

  /**
   * Runs at battle start and after every turn. It first lets any remaining damage frames play out,
   * then sets both target flag arrays to -1 and clears the damage counts, the hit lists and
   * Hud.damageDigits.
   */
  private void resetAfterTurn() {
    if (this.damageFrames > 0) {
      this.waitFrames(this.damageFrames, true);
      this.damageFrames = 0;
    }

    for (int i = 0; i < this.damageHits.length; ++i) {
      this.damageHits[i] = 0;
      this.lastDamage[i] = 0;
    }

    this.monsterTargetFlags = TextUtil.fillByteArray(this.monsterTargetFlags, -1);
    this.heroTargetFlags = TextUtil.fillByteArray(this.heroTargetFlags, -1);

    for (int i = 0; i < this.damageNumbers.length; ++i) {
      this.damageNumbers[i] = TextUtil.clearIntArray(this.damageNumbers[i], 0);
    }

    Hud.damageDigits = TextUtil.clearIntArray(Hud.damageDigits, 0);
  }

  /**
   * Each crit restarts the 3-count flash with the action's own colour.
   */
  private void startFlashing(Skill action) {
    this.flashColor = action.flashColor;
    this.flashTimer = 3;
  }

  /**
   * Each text rises 2 px per frame and is removed after 10 frames, once it has risen the 20 px
   * from its start.
   */
  private void drawFloatingTexts(Graphics2 g) {
    for (int i = 0; i < this.floatingTexts.length; ++i) {
      if (this.floatingTexts[i] != null) {
        if (this.textCentered) {
          Hud.drawFloatingText(g, this.floatingTexts[i], this.textX[i], this.textY[i], 3);
        } else {
          Hud.drawFloatingTextBold(g, this.floatingTexts[i], this.textX[i], this.textY[i], 3);
        }

        this.textY[i] -= 2;
        if (this.textY[i] <= this.textMinY[i]) {
          this.floatingTexts[i] = null;
        }
      }
    }
  }

  private void showDamageText(Sprite sprite, int amount, int slot) {
    this.showDamageTextAt(sprite, amount, false, slot);
  }

  /**
   * Only values of 0 or more get a "+" prefix. The text starts 10 px below the top of the sprite's
   * current frame and rises 20 px.
   */
  private void showDamageTextAt(Sprite sprite, int amount, boolean centered, int slot) {
    this.textCentered = centered;
    StringBuffer buffer = new StringBuffer();
    if (amount >= 0) {
      buffer.append("+");
    }

    buffer.append(amount);
    this.floatingTexts[slot] = buffer.toString();
    this.textY[slot] = sprite.posY + sprite.getAnimation().getFrameMinY(sprite.curAction) + 10;
    this.textMinY[slot] = this.textY[slot] - 20;
    this.textX[slot] = sprite.posX;
  }

  /**
   * When the ring slot at effectIndex is still playing, the request is dropped and the index stays
   * put. Otherwise the slot plays the effect at the source's position, and effectIndex moves on
   * through XTools.wrap with bounds 0 and 9.
   */
  private void placeEffect(int effect, Actor source) {
    int x = source.posX;
    int y = source.posY;
    if (this.effectPool[this.effectIndex].actionOver) {
      this.effectPool[this.effectIndex].setAction(effect, true);
      this.effectPool[this.effectIndex].posX = x;
      this.effectPool[this.effectIndex].posY = y;
      ++this.effectIndex;
      this.effectIndex = XTools.wrap(this.effectIndex, 0, this.effectPool.length - 1);
    }
  }

  /**
   * Slot is the target's index. moveSlideEffects later sets the effect's destination and speed.
   */
  private void placeSlideEffect(int effect, Actor source, int slot) {
    int x = source.posX;
    int y = source.posY;
    this.slideSprites[slot].setAction(effect, true);
    this.slideSprites[slot].posX = x;
    this.slideSprites[slot].posY = y;
    this.slideSprites[slot].enable = true;
  }

  /**
   * Hero markers use slots 0-2 and monster markers slots 3-6, through the offset passed in by the
   * callers.
   */
  private void placeHitEffect(int effect, Actor source, int slot) {
    int x = source.posX;
    int y = source.posY;
    this.hitEffects[slot].setAction(effect, true);
    this.hitEffects[slot].posX = x;
    this.hitEffects[slot].posY = y;
    this.hitEffects[slot].enable = true;
  }

  /**
   * Effect actions end only when all ten pool entries are finished, including effects started by
   * other hits.
   */
  private boolean allEffectsDone() {
    for (int i = 0; i < this.effectPool.length; ++i) {
      if (!this.effectPool[i].actionOver) {
        return false;
      }
    }

    return true;
  }

  private void drawEffectPool(Graphics2 g, boolean show) {
    if (show) {
      for (int i = 0; i < this.effectPool.length; ++i) {
        if (!this.effectPool[i].actionOver) {
          // The last draw argument is false on hero turns and true on monster turns, for both the
          // pool and the slides.
          if (this.heroTurn) {
            this.effectPool[i].draw(g, 0, 0, false);
          } else {
            this.effectPool[i].draw(g, 0, 0, true);
          }

          this.effectPool[i].advanceFrame();
        }
      }

      for (int i = 0; i < this.slideSprites.length; ++i) {
        if (this.slideSprites[i].enable && this.slideSprites[i].curAction != -1) {
          if (this.heroTurn) {
            this.slideSprites[i].draw(g, 0, 0, false);
          } else {
            this.slideSprites[i].draw(g, 0, 0, true);
          }

          this.slideSprites[i].advanceFrame();
        }
      }
    }
  }

  private void drawHitEffects(Graphics2 g) {
    for (int i = 0; i < this.hitEffects.length; ++i) {
      if (this.hitEffects[i].enable) {
        this.hitEffects[i].draw(g, 0, 0, false);
        this.hitEffects[i].advanceFrame();
      }
    }
  }

  /**
   * Win shown for command -2 without resolving attacks. It flashes the screen on frames 1 and 3,
   * plays the hit effect and then effect 26 on every living monster, hides them, and shows the
   * same reward dialog as endBattle(true).
   */
  private void victorySequence() {
    this.running = false;
    this.won = true;
    StringBuffer buffer = new StringBuffer();
    this.waitFrames(4, false);

    for (int i = 1; i < 4; ++i) {
      Graphics2 g = Game.getGraphics();
      this.drawScene(g);
      if (i % 2 == 1) {
        g.clearScreen(16777215);
      }

      Game.waitFrame();
    }

    for (int i = 0; i < this.monsterSprites.length; ++i) {
      if (!this.monsters[i].isDead()) {
        this.placeEffect(23, this.monsterSprites[i]);
      }
    }

    this.waitFrames(4, false);

    for (int i = 0; i < this.monsterSprites.length; ++i) {
      if (!this.monsters[i].isDead()) {
        this.placeEffect(26, this.monsterSprites[i]);
        this.monsterSprites[i].visible = false;
      }
    }

    this.waitFrames(10, false);
    this.setHeroesAnim(7);
    this.waitFrames(15, false);
    this.appendResult(buffer);
    MenuScreen.showDialog(Image2.load("/k_win.png"), null, buffer.toString(), null, this);
    this.won = true;
  }
}
