/*
 * Runs the scripted and interactive side of a level scene. handleEvent carries out one script
 * command per call: some cases only change shared state such as Settings.vars, the Mate inventory
 * or the party, and others run a blocking loop that draws one frame per pass through
 * Game.getGraphics and Game.waitFrame until an animation, scroll, fade or key press ends. Commands
 * 42 and 43 are used as a pair: 42 computes a tile path for an actor and queues it in pathList and
 * pieceList, and 43 plays every queued path in lockstep and then empties both lists. onStart turns
 * key presses and screen taps into enqueued command ids, handleCommand runs menu commands by id,
 * and loadResource lazily builds portrait actors in objectPool for a fixed set of speaker names.
 */
package unnamed;

public final class LevelScene extends Scene {

    /**
     * Marker actor built on the first showMarkers call from the animation of the first actor whose
     * animId is 6; it is reused by later calls and hidden again when each call ends.
     */
    private Actor highlight;

    /**
     * Actors queued by command 42, kept index-aligned with pathList: entry i here walks the path
     * stored at entry i there.
     */
    private ObjectList pieceList;

    /**
     * Each entry is an int[][] of {col, row} tile pairs, ordered from the start tile to the goal
     * tile.
     */
    private ObjectList pathList;

    /**
     * Stays null until the first command 42, which builds it from the scene's tile map.
     */
    private PathFinder pathFinder;

    /**
     * Holds whichever actor playEffectAt used last; that actor is disabled again when its effect
     * ends.
     */
    private Actor effectActor;

    /**
     * Tap rectangles as {x, y, width, height}; onStart uses rows 0 and 1 for its two buttons, and
     * rows 2 and 3 instead when the screen is 360 pixels wide.
     */
    private int[][] buttonRects;

    static {
        int ai[] = {7, 10, 6};
        int ai1[] = {3, 5, 4};
        int ai2[] = {11075307, 6684384, 4316080};
        int ai3[] = {16750453, 16728642, 13373184};
    }

    /**
     * Starts with empty queues for commands 42 and 43; each rectangle is written as a position
     * minus fixed offsets, so the first one resolves to x 158, y 290, size 30 by 30.
     */
    public LevelScene(int level) {
        super(level);
        StringBuffer stringbuffer = new StringBuffer();
        pieceList = new ObjectList();
        pathList = new ObjectList();
        buttonRects = new int[][]{
                {182 - 24,
                        377 - 87,
                        30,
                        30},
                {84 - 24,
                        377 - 87,
                        30,
                        30},
                {274 - 24,
                        422 - 87,
                        30,
                        30},
                {114 - 24,
                        422 - 87,
                        30,
                        30}};
    }

    /**
     * Draws no scene content itself; it only adds the input frame overlay when withFrame is true.
     */
    public final void paintScene(Graphics2 graphics2, boolean withFrame) {
        if (withFrame) Input.drawFrame(graphics2);
    }

    /**
     * Runs the script command with its arguments; each case reads a fixed number of entries from
     * args, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public final void handleEvent(int command, short[] args) {
        // Every case returns once its work is done, and blocking cases return only after their own
        // frame loop ends, so the script waits on each of them.
        switch (command) {
            case 1:
            {
                // Counts down from args[0], so the loop draws args[0] + 1 frames; a negative
                // count still draws one.
                short framesLeft = args[0];
                boolean running = true;
                while (running) {
                    Graphics2 graphics2 = Game.getGraphics();
                    updateCamera(false);
                    draw(graphics2);
                    if (--framesLeft < 0)
                        running = false;
                    Game.waitFrame();
                }
                return;
            }

            case 2:
            {
                // args[0] is the speaker's string id, args[1] the text id and args[2] the portrait
                // action handed to the text window.
                short speakerId = args[0];
                short textId = args[1];
                short portraitAction = args[2];
                String text = Game.getString(textId);
                String speaker = Game.getString(speakerId);
                MenuScreen.showTextWindow(speaker, text, this, portraitAction);
                // Drops input still pending once the window closes, before the script goes on.
                Input.flush();
                return;
            }

            case 3:
                showDialog(args[0]);
                return;

            case 4:
                // args[0] picks the variable; the random value is narrowed to byte, and anything
                // up to 99 fits without changing sign.
                Settings.vars[args[0]] = (byte) XTools.randomInt(0, 99);
                return;

            case 5:
            {
                int mode = args[0];
                setMode(mode);
                return;
            }

            case 6:
                // args[0] is the number of flashes and args[1] an index into GameData.clearColors.
                flashColor(args[0], args[1]);
                return;

            case 7:
            {
                short actorId = args[0];
                setFocus(getActor(actorId));
                return;
            }

            case 8:
                // Passes the whole array: args[0] is the marker action and every later entry is an
                // actor id to mark.
                showMarkers(args);
                return;

            case 9:
            {
                short actorId = args[0];
                short action = args[1];
                Actor actor = getActor(actorId);
                actor.setAction(action, false);
                return;
            }

            case 10:
                // With no arguments, this waits for a scroll that was already set up and uses
                // updateCamera(true); with arguments it sets the target and speed first and waits
                // through waitForScroll.
                if (args.length <= 0) {
                    boolean waiting = true;
                    scrolling = true;
                    while (waiting) {
                        Graphics2 graphics2 = Game.getGraphics();
                        updateCamera(true);
                        draw(graphics2);
                        if (!scrolling)
                            waiting = false;
                        Game.waitFrame();
                    }
                    return;
                }
                scrolling = true;
                targetX = args[0];
                targetY = args[1];
                scrollSpeed = args[2];
                needsSnap = false;
                waitForScroll();
                // Putting scrollSpeed back to 8 after the wait means the speed given in args[2]
                // only applies to this one scroll.
                scrollSpeed = 8;
                return;

            case 11:
            {
                short actorId = args[0];
                short coord = args[1];
                short speed = args[2];
                short facing = args[3];
                // moveTo only starts the walk and returns at once; command 12 (animateActors) then
                // plays the frames until the actor stops.
                moveTo(actorId, coord, speed, facing);
                return;
            }

            case 12:
                animateActors();
                return;

            case 13:
            {
                short actorId = args[0];
                short action = args[1];
                short x = args[2];
                short y = args[3];
                Actor actor = getActor(actorId);
                // Shows an actor at an exact pixel spot with a given action; args[0] is the actor
                // id, args[1] the action, args[2] and args[3] the position.
                actor.enable = true;
                actor.setAction(action, false);
                actor.posX = x;
                actor.posY = y;
                return;
            }

            case 14:
            {
                Actor actor = getActor(args[0]);
                actor.enable = false;
                return;
            }

            case 15:
                // Commands 15 and 16 both wait for a key and differ only in the flag handed to
                // checkKey.
                waitForInput(true);
                return;

            case 16:
                waitForInput(false);
                return;

            case 17:
                scrollIn();
                return;

            case 18:
                scrollOut();
                return;

            case 19:
            {
                short levelIndex = args[0];
                short selectedIndex = args[1];
                short selectedActionId = args[2];
                // args are the level index, the selected index and the selected action id, passed
                // straight to Game.enterLevel.
                Game.enterLevel(levelIndex, selectedIndex, selectedActionId);
                return;
            }

            case 20:
            {
                short textId = args[0];
                String text = Game.getString(textId);
                // showMessage returns only after the text has scrolled fully off the top, and the
                // game then resets; commands 20 and 21 run exactly the same steps.
                showMessage(text);
                Game.reset();
                return;
            }

            case 21:
            {
                short textId = args[0];
                String text = Game.getString(textId);
                showMessage(text);
                Game.reset();
                return;
            }

            case 22:
            {
                short resultVar = args[0];
                // args[0] is the variable that receives 1 when the prompt is confirmed and 0
                // otherwise; args[1] is the prompt's string id.
                if (confirm(Game.getString(args[1]))) {
                    Settings.vars[resultVar] = 1;
                    return;
                }
                Settings.vars[resultVar] = 0;
                return;
            }

            case 23:
            {
                short itemId = args[0];
                Game.addPartyMember(itemId);
                // The party member is always added, but its flag is set only while fewer than
                // three flags are already set; with flags {true, true, true, false}, the count is
                // 3 and flag 3 stays false.
                int setCount = 0;
                for (int j = 0; j < Mate.unlockFlags.length; j++)
                    if (Mate.unlockFlags[j])
                        setCount++;

                if (setCount >= 3)
                    return;
                Mate.unlockFlags[args[0]] = true;
                return;
            }

            case 24:
            {
                short itemId = args[0];
                Game.removePartyMember(itemId);
                // Unlike command 23, the flag is cleared with no count check.
                Mate.unlockFlags[args[0]] = false;
                return;
            }

            case 25:
            {
                short category = args[0];
                short id = args[1];
                short amount = args[2];
                // Category 0 adds medicine, 1 items, 2 scrolls and 3 stones; any other category
                // adds nothing.
                if (category == 0)
                    Mate.addMedicine(id, amount);
                if (category == 1)
                    Mate.addItem(id, amount);
                if (category == 2)
                    Mate.addScroll(id, amount);
                if (category == 3)
                    Mate.addStone(id, amount);
                return;
            }

            case 26:
            {
                short characterIndex = args[0];
                short exp = args[1];
                StringBuffer stringbuffer = new StringBuffer();
                // Whatever addExp appends to the buffer becomes the text of the dialog.
                Game.getMate(characterIndex).addExp(exp, stringbuffer);
                MenuScreen.showDialogSimple(null, null, stringbuffer.toString());
                return;
            }

            case 27:
            {
                short skillId = args[1];
                // args[0] is the character index and args[1] the skill id.
                Game.getMate(args[0]).learnSkill(skillId);
                return;
            }

            case 28:
            {
                // Refills vitals for character 0 only.
                Game.getMate(0).fillVitals();
                return;
            }

            case 29:
            {
                // args[0] is the result variable, args[1] the mode and args[2] the amount.
                short word24 = args[0];
                short word25 = args[1];
                short word26 = args[2];
                byte abyte2[] = Settings.vars;
                int l9 = word24;
                int i10 = word25;
                int j10 = word26;
                // Mode 1 negates the amount before addMoney; a result of 0 triggers the
                // sendSms(3) path when the handler is enabled.
                if (i10 == 1)
                    j10 = (short) -j10;
                // The boolean returned by addMoney becomes the variable: args {5, 1, 100} call
                // addMoney(-100) and store 1 in vars[5] on true; an amount of -32768 negates back
                // to -32768 through the short cast.
                if (Mate.addMoney(j10)) {
                    abyte2[l9] = 1;
                    return;
                }
                abyte2[l9] = 0;
                // The bare getPlatform() call has no effect on the result; _tmp1 is the object
                // that is used.
                if (Game.getPlatform().isEnabled()) {
                    SmsRewardGame _tmp1 = Game.getPlatform();

                    Game.getPlatform();
                    _tmp1.sendSms(3);
                }
                return;
            }

            case 30:
                // The arguments are, in order, the actor id, action, x, y and the id of the actor
                // used for the effect.
                moveCharacter(args[0], args[1], args[2], args[3], args[4]);
                return;

            case 31:
                // Script indices here are 1-based, so subtracting 1 gives the index setSelected
                // takes.
                Game.getMate(0).setSelected(args[0] - 1, false);
                return;

            case 32:
            {
                short resultVar = args[0];
                // args[0] is the result variable and the rest are the battle arguments. Losing
                // the battle resets the game, so the 0 stored in the variable is only written just
                // before that reset.
                int battleArgs[] = new int[args.length - 1];
                // Copies args[1] onward, widened to int, as the battle arguments.
                for (int j = 0; j < battleArgs.length; j++)
                    battleArgs[j] = args[j + 1];

                if (BattleScreen.startBattle(battleArgs, 0)) {
                    Settings.vars[resultVar] = 1;
                    return;
                }
                Settings.vars[resultVar] = 0;
                Game.reset();
                return;
            }

            case 33:
            {
                short shopLevel = args[0];
                short priceFactor = args[1];
                // args[0] is the shop level and args[1] the price factor.
                MenuScreen.runBuySell(shopLevel, priceFactor);
                return;
            }

            case 34:
            {
                short itemType = args[0];
                short amount = args[1];
                // args[0] is the item type and args[1] the amount to remove.
                Mate.removeItemByType(itemType, amount);
                return;
            }

            case 35:
            {
                short messageType = args[0];
                short varIndex = args[1];
                // showReward reads its reward value from Settings.vars at the given index.
                showReward(messageType, varIndex);
                return;
            }

            case 36:
            {
                short mode = args[0];
                short textId = args[1];
                showTextBlock(mode, Game.getString(textId));
                return;
            }

            case 37:
                // Command 37 deliberately does nothing.
                return;

            case 38:
            {
                // args[1] is the message id for sendSms and args[0] the result variable.
                short word41 = args[1];
                int l14 = word41;
                boolean flag1 = true;
                // The variable gets 1 when the platform is disabled, or when any of unlock slots 0
                // to 2 is already unlocked; only when none of them is does the sendSms result
                // decide between 1 and 0.
                if (Game.getPlatform().isEnabled()) {
                    for (int i15 = 0; i15 < 3; i15++)
                        if (Game.getPlatform().isUnlocked(i15))
                            flag1 = false;

                    if (flag1) {
                        if (Game.getPlatform().sendSms(l14)) {
                            Settings.vars[args[0]] = 1;
                            return;
                        }
                        Settings.vars[args[0]] = 0;
                        return;
                    }
                    Settings.vars[args[0]] = 1;
                    return;
                }
                Settings.vars[args[0]] = 1;
                return;
            }

            case 39:
            {
                short actorId = args[0];
                // Blocks until the actor's action ends, then leaves the actor disabled.
                playAnimation(actorId);
                return;
            }

            case 40:
            {
                // args[0] is the result variable and the rest are string ids for the choices;
                // the chosen index is cast to byte when stored.
                String choices[] = new String[args.length - 1];
                for (int j = 0; j < choices.length; j++)
                    choices[j] = Game.getString(args[j + 1]);

                // With more than 127 choices, an index above 127 would wrap negative in the byte
                // variable.
                Settings.vars[args[0]] = (byte) MenuScreen.selectFromList(choices);
                return;
            }

            case 41:
                MenuScreen.runGamble();
                return;

            case 42:
            {
                short actorId = args[0];
                short goalX = args[2];
                short goalY = args[3];
                // Creates the pathfinder and lists only when missing, since this command can add
                // to them before runPlannedMoves uses them.
                if (pathFinder == null) {
                    pathFinder = new PathFinder(tileMap.tileIndices, tileMap.cols, tileMap.rows);
                    pieceList = new ObjectList();
                    pathList = new ObjectList();
                }
                Actor actor = getActor(actorId);
                // Pixel positions become tile indices by integer division; posX 72 with tileWidth
                // 16 gives column 4.
                int startCol = actor.posX / tileMap.tileWidth;
                int startRow = actor.posY / tileMap.tileHeight;
                int goalCol = goalX / tileMap.tileWidth;
                int goalRow = goalY / tileMap.tileHeight;
                pathFinder.findPath(0, startCol, startRow, goalCol, goalRow);
                // the path is stored from goal to start, so reverse it
                int path[][] = new int[pathFinder.getPath().size()][];
                // With getPath holding [goal, middle, start], j = 2 writes index 0, so the result
                // reads [start, middle, goal].
                for (int j = pathFinder.getPath().size() - 1; j >= 0; j--)
                    path[(pathFinder.getPath().size() - j) - 1] = (int[]) pathFinder.getPath().get(j);

                // Both lists gain one entry together, which keeps path i paired with actor i for
                // runPlannedMoves.
                pathList.add(path);
                pieceList.add(actor);
                return;
            }

            case 43:
                runPlannedMoves();
                pathList.clear(); // a planned move runs once
                pieceList.clear();
                return;

            case 44:
            {
                short speakerId = args[0];
                short textId = args[1];
                short portraitAction = args[2];
                // Same swapped order as case 2: args[1] becomes the second text argument and
                // args[0] the first.
                String text = Game.getString(textId);
                String speaker = Game.getString(speakerId);
                // The animated counterpart of command 2, with the same argument layout and the
                // same flush afterwards.
                MenuScreen.showTextWindowAnim(speaker, text, this, portraitAction, false);
                Input.flush();
                return;
            }

            case 45:
            {
                short gridLevel = args[0];
                MenuScreen.showLevelGrid(gridLevel);
                return;
            }

            case 46:
            {
                // args[0] is the actor and the rest are frame numbers to flash on; args {3, 10,
                // 20} play actor 3 and flash on frames 10 and 20.
                short flashFrames[] = new short[args.length - 1];
                for (int j = 0; j < args.length - 1; j++)
                    flashFrames[j] = args[j + 1];

                flashBoard(args[0], flashFrames);
                return;
            }

            case 47:
            {
                short mode = args[0];
                short textId = args[1];
                // Same arguments as command 36 and 55: a mode, and the string id of the text to
                // scroll.
                showTutorialImages(mode, Game.getString(textId));
                return;
            }

            case 48:
                // Checks achievements through the menu screen; this command takes no arguments.
                MenuScreen.checkAchievements();
                return;

            case 49:
            {
                short resultVar = args[0];
                short medicineId = args[1];
                // The count is stored as a byte, so counts above 127 read back negative.
                Settings.vars[resultVar] = (byte) Mate.getMedicineCount(medicineId);
                return;
            }

            case 50:
            {
                // first half of the arguments are values, second half are string ids
                String labels[] = new String[((args.length - 1) / 2) + 1];
                short values[] = new short[labels.length - 1];
                for (int j = 0; j < labels.length; j++)
                    labels[j] = Game.getString(args[j + 1 + values.length]);

                for (int j = 0; j < values.length; j++)
                    values[j] = args[j + 1];

                Settings.vars[args[0]] = (byte) MenuScreen.selectAffection(values, labels);
                return;
            }

            case 51:
            {
                short characterIndex = args[0];
                short targetLevel = args[1];
                Game.getMate(characterIndex).levelUpTo(targetLevel);
                return;
            }

            case 52:
                if (XTools.mute) {
                    XTools.playSound(args[0], true);
                    return;
                }
                break;

            case 53:
            {
                // 1 when both characters have all four equipment slots filled
                boolean allFilled = true;
                outer:
                for (int j = 0; j < 2; j++) {
                    Mate character = Game.getMate(j);
                    // Checks slots 1 to 4 of characters 0 and 1; slot 0 is never looked at.
                    for (int slot = 1; slot < 5; slot++)
                        if (character.equipSlots[slot] == 0) {
                            allFilled = false;
                            break outer;
                        }
                }

                if (allFilled) {
                    Settings.vars[args[0]] = 1;
                    return;
                }
                Settings.vars[args[0]] = 0;
                return;
            }

            case 54:
                // The equipment menu runs between beginFrame and endFrame, the same bracketing
                // that handleCommand uses around the world map.
                Input.beginFrame();
                MenuScreen.runEquipSlots();
                Input.endFrame();
                return;

            case 55:
            {
                short mode = args[0];
                short textId = args[1];
                showTutorial(mode, Game.getString(textId));
                return;
            }

            default:
                // Any command id without a case is reported through showError, along with an
                // IllegalStateException.
                XTools.showError((new StringBuffer()).append("no implements command_").append(command).toString(), new IllegalStateException());
                break;
        }
    }

    private static void showMessage(String text) {
        String lines[] = XTools.splitText(text, Input.screenWidth() - 30);
        int y = Input.screenHeight() + 5;
        boolean running = true;
        while (running) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            graphics2.setColor(0xffffff);
            int k;
            for (k = 0; k < lines.length; k++) {
                // Draws only the lines that overlap the visible screen.
                if (y + (k * 22) + 22 + 22 >= 0 && y + (k * 22) <= Input.screenHeight())
                    graphics2.drawString(lines[k], 15, y + (k * 22), 20);
            }
            // After the loop, k equals lines.length, so this tests whether the bottom of the last
            // line has gone past the top edge.
            if (y + (k * 22) <= 0)
                running = false;
            y -= 3;
            Game.waitFrame();
        }
    }

    /**
     * Runs frames until the actor's action ends; on screens 176 or 320 pixels wide it also stops
     * after 21 frames, even if the action has not finished.
     */
    private void playAnimation(int actorId) {
        Actor actor = getActor(actorId);
        boolean running = true;
        int frames = 0;
        while (running) {
            Graphics2 graphics2 = Game.getGraphics();
            if (actor.isActionOver()) {
                // Disabling the actor at the end removes it from later frames.
                actor.enable = false;
                running = false;
            }
            frames++;
            // small screens stop after a fixed number of frames
            if ((Input.screenWidth() == 176 || Input.screenWidth() == 320) && frames > 20) {
                actor.enable = false;
                running = false;
            }
            drawSorted(graphics2, true);
            Game.waitFrame();
        }
    }

    /**
     * Plays the actor's action, and on each frame number listed in flashFrames flashes the whole screen
     * red and yellow for four frames before going on.
     */
    private void flashBoard(int actorId, short flashFrames[]) {
        Actor actor = getActor(actorId);
        boolean running = true;
        int frame = 1;
        while (running) {
            Graphics2 graphics2 = Game.getGraphics();
            if (actor.isActionOver()) {
                actor.enable = false;
                running = false;
            }
            // The flash test runs before that frame's scene is drawn, and the inner loop draws its
            // own four frames while the action waits.
            if (TextUtil.containsShort(frame, flashFrames)) {
                boolean flashing = true;
                byte flashStep = 0;
                while (flashing) {
                    flashStep++;
                    Graphics2 flashGraphics = Game.getGraphics();
                    if (flashStep % 2 == 0)
                        flashGraphics.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xff0000);
                    else
                        flashGraphics.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xfff000);
                    if (flashStep > 3)
                        flashing = false;
                    Game.waitFrame();
                }
            }
            // Only outer passes count here, so the flash frames do not move the frame numbers
            // listed in flashFrames.
            frame++;
            drawSorted(graphics2, true);
            Game.waitFrame();
        }
    }

    /**
     * Redraws the culled scene every frame until checkKey reports a key; showPrompt is passed as
     * its first argument.
     */
    private void waitForInput(boolean showPrompt) {
        boolean waiting = true;
        while (waiting) {
            Graphics2 graphics2 = Game.getGraphics();
            drawCulled(graphics2, false);
            if (graphics2.checkKey(showPrompt, 0))
                waiting = false;
            Game.waitFrame();
        }
    }

    private void moveTo(int actorId, int coord, int speed, int facing) {
        Actor actor = getActor(actorId);
        // Returns at once; the walk itself runs when animateActors is called.
        actor.walkTo(coord, speed, facing, true);
    }

    /**
     * Shows each wrapped line for up to 20 frames; the first line uses Input.origins[0] as its
     * color and later lines use TextUtil.defaultColor.
     */
    private void showDialog(short textId) {
        String lines[] = TextUtil.wrapText(Game.getString(textId), Input.screenWidth() - 50);
        int color = Input.origins[0];
        short framesLeft = 20;
        boolean showing = true;
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            int lineWidth = TextUtil.getTextWidth(line);
            while (showing) {
                Graphics2 graphics2 = Game.getGraphics();
                updateCamera(false);
                draw(graphics2);
                // Skipping ends only the current line, since the next one starts again at 20
                // frames; even a held skip still costs one drawn frame per line.
                if (framesLeft > 0 && !Input.skipPressed()) {
                    Input.drawLine(graphics2, line, color, lineWidth, 25);
                    framesLeft--;
                } else {
                    showing = false;
                }
                Game.waitFrame();
            }
            color = TextUtil.defaultColor;
            framesLeft = 20;
            showing = true;
        }
    }

    /**
     * The only place scrolling can turn false while this loops is the updateCamera and draw calls
     * made on each frame.
     */
    private void waitForScroll() {
        boolean waiting = true;
        while (waiting) {
            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(false);
            draw(graphics2);
            if (!scrolling)
                waiting = false;
            Game.waitFrame();
        }
    }

    /**
     * Each pass moves every actor that is still moving, from the highest index down to the lowest,
     * and draws one frame; it repeats until no actor reports isMoving after updateMovement, so one
     * frame is drawn even when nothing moves.
     */
    private void animateActors() {
        boolean moving = true;
        while (moving) {
            moving = false;
            for (int i = actorCount - 1; i >= 0; i--) {
                Actor actor;
                if ((actor = getActor(i)).isMoving) {
                    actor.move();
                    actor.updateMovement(true);
                    if (actor.isMoving)
                        moving = true;
                }
            }

            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(false);
            draw(graphics2);
            Game.waitFrame();
        }

        // Sets the selected actor's vel back to 8 once every walk has finished.
        getSelectedActor().vel = 8;
    }

    private void flashColor(int times, int colorIndex) {
        int color = GameData.clearColors[colorIndex];
        boolean running = true;
        // even steps show the clear color, odd steps the scene
        int k = times << 1;
        while (running) {
            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(false);
            if (k > 0) {
                if (k % 2 == 0)
                    graphics2.clearScreen(color);
                else
                    drawCulled(graphics2, false);
            } else {
                running = false;
            }
            Game.waitFrame();
            k--;
        }
    }

    /**
     * Scans actors in index order and returns the first one whose animId is 6, or null when no
     * actor has it.
     */
    private Actor findSpriteByType(int type) {
        for (int j = 0; j < actorCount; j++) {
            Actor actor;
            if ((actor = getActor(j)).animId == 6)
                return actor;
        }

        return null;
    }

    private void showMarkers(short args[]) {
        short action = args[0];
        if (highlight == null) {
            // The first call needs an actor with animId 6 to exist, because getAnimation is called
            // on whatever findSpriteByType returns.
            highlight = new Actor(findSpriteByType(6).getAnimation());
        }
        highlight.enable = true;
        highlight.setAction(action, true);
        boolean running = true;
        while (running) {
            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(true);
            drawCulled(graphics2, true);
            // The same marker actor is drawn 40 pixels above each listed actor, so every marker
            // shows the same animation frame.
            for (int j = 1; j < args.length; j++) {
                Actor actor = getActor(args[j]);
                highlight.posX = actor.posX;
                highlight.posY = actor.posY - 40;
                highlight.draw(graphics2, camX, camY);
            }

            // The marker's frame advances once per drawn frame, and its action ending closes the
            // loop.
            highlight.advanceFrame();
            if (highlight.isActionOver())
                running = false;
            Game.waitFrame();
        }

        highlight.enable = false;
    }

    private static boolean confirm(String prompt) {
        return MenuScreen.confirm(prompt);
    }

    /**
     * Hides the actor and plays the effect where it stood, but only if that spot is strictly
     * inside the screen relative to the camera; it then plays the effect at the new spot and shows
     * the actor there. With camX 100 and posX 100, the offset is 0 and the first effect is
     * skipped.
     */
    private void moveCharacter(short actorId, short action, short x, short y, short effectActorId) {
        Actor actor;
        (actor = getActor(actorId)).enable = false;
        if (actor.posX - camX > 0 && actor.posX - camX < Input.screenWidth() && actor.posY - camY > 0 && actor.posY - camY < Input.screenHeight()) {
            playEffectAt(actor.posX, actor.posY, effectActorId);
        }
        playEffectAt(x, y, effectActorId);
        actor.setAction(action, false);
        actor.posX = x;
        actor.posY = y;
        actor.enable = true;
    }

    /**
     * Runs as many rounds as the longest queued path; in each round, every actor whose path
     * reaches that far gets one walk order, then animateActors plays them all until they stop.
     * Paths of lengths 5 and 3 give 5 rounds, and the second actor stays idle in rounds 3 and 4.
     */
    private void runPlannedMoves() {
        int steps = 0;
        for (int j = 0; j < pathList.size(); j++)
            steps = Math.max(steps, ((int[][]) pathList.get(j)).length);

        for (int j = 0; j < steps; j++) {
            for (int piece = 0; piece < pieceList.size(); piece++) {
                if (j < ((int[][]) pathList.get(piece)).length) {
                    Actor actor = (Actor) pieceList.get(piece);
                    int step[] = ((int[][]) pathList.get(piece))[j];
                    // The target is the tile's corner plus a fixed 8 pixels.
                    int stepX = step[0] * tileMap.tileWidth + 8;
                    int stepY = step[1] * tileMap.tileHeight + 8;
                    // The current tile comes from the actor's live pixel position, so a path step
                    // equal to that tile gives dir -1.
                    int col = actor.posX / tileMap.tileWidth;
                    int row = actor.posY / tileMap.tileHeight;
                    // direction towards the next path tile: 3 right, 2 left, 1 down, 0 up
                    int dir = col < step[0] ? 3 : col > step[0] ? 2 : row < step[1] ? 1 : row > step[1] ? 0 : -1;
                    int coord;
                    // Horizontal moves get an x target and vertical moves a y target: an actor at
                    // column 4 with next step {5, 2} and tileWidth 16 gets dir 3 and coord 88,
                    // while dir -1 passes coord -1.
                    switch (dir) {
                        case 2:
                        case 3:
                            coord = stepX;
                            break;

                        case 0:
                        case 1:
                            coord = stepY;
                            break;

                        default:
                            coord = -1;
                            break;
                    }
                    moveTo(actor.actorId, coord, tileMap.tileWidth, dir); // one tile a frame: walkTo stops within one step
                }
            }
            animateActors();
        }
    }

    /**
     * Places the effect actor, restarts its action 0, and draws sorted frames until the action
     * ends or, on 176- or 320-wide screens, after 21 frames; it then hides the actor again.
     */
    private void playEffectAt(int x, int y, short effectActorId) {
        effectActor = getActor(effectActorId);
        effectActor.enable = true;
        effectActor.setPosition(x, y);
        effectActor.setAction(0, true);
        int frames = 0;
        boolean running = true;
        while (running) {
            Graphics2 graphics2 = Game.getGraphics();
            frames++;
            if (effectActor.isActionOver())
                running = false;
            if ((Input.screenWidth() == 176 || Input.screenWidth() == 320) && frames > 20)
                running = false;
            drawSorted(graphics2, true);
            Game.waitFrame();
        }
        effectActor.enable = false;
    }

    /**
     * Builds one dialog from the message text, the report from adding message.offsetY as
     * experience to character 0, and the report from adding message.offsetX as gold, with "|"
     * between the three parts.
     */
    private static void showReward(int messageType, int varIndex) {
        Message message = new Message(messageType, Settings.vars[varIndex]);
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(message.text);
        stringbuffer.append("|");
        Game.getMate(0).addExp(message.offsetY, stringbuffer);
        stringbuffer.append("|");
        Mate.addGold(message.offsetX, stringbuffer);
        // The reward image is loaded again on every call.
        MenuScreen.showDialogSimple(Image2.load("/i_55.png"), null, stringbuffer.toString());
    }

    /**
     * Checks inputs in a fixed priority order and acts only on the first one that matches in a
     * call; byte0 selects rectangle rows 0 and 1, or rows 2 and 3 on 360-wide screens.
     */
    protected final void onStart() {
        int byte0 = 0;
        if (Input.screenWidth() == 360)
            byte0 = 2;
        if (Input.pressed(1024)) {
            toggleMinimap();
            return;
        }
        if (Input.pressed(32) || Input.isTapped(buttonRects[byte0][0], buttonRects[byte0][1], buttonRects[byte0][2], buttonRects[byte0][3])) {
            // The first button does nothing when the platform is disabled, and shows a notice
            // while Settings.vars[0] is below 4.
            if (!Game.getPlatform().isEnabled())
                return;
            if (Settings.vars[0] < 4) {
                MenuScreen.showNotice("\u6B64\u529F\u80FD\u5C1A\u672A\u5F00\u542F");
                return;
            }
            SmsRewardGame _tmp = Game.getPlatform();

            Game.getPlatform();
            // When unlock slot 4 is already unlocked, command 7 is queued; otherwise sendSms(4) is
            // called and nothing is queued.
            if (_tmp.isUnlocked(4)) {
                enqueueCommand(7);
                return;
            }
            SmsRewardGame _tmp1 = Game.getPlatform();

            Game.getPlatform();
            _tmp1.sendSms(4);
            return;
        }
        // The second button, or key 64, queues command 5; keys 4096 and 8192 queue commands 0 and
        // 1.
        if (Input.pressed(64) || Input.isTapped(buttonRects[byte0 + 1][0], buttonRects[byte0 + 1][1], buttonRects[byte0 + 1][2], buttonRects[byte0 + 1][3])) {
            enqueueCommand(5);
            return;
        }
        if (Input.pressed(4096)) {
            enqueueCommand(0);
            return;
        }
        if (Input.pressed(8192)) {
            enqueueCommand(1);
        }
    }

    /**
     * Maps five fixed names to objectPool slots 0 to 4, building each portrait actor from
     * /touxiang_N the first time and reusing it afterwards; an empty name or any other name
     * returns null.
     */
    public final Object loadResource(String name) {
        Object portrait = null;
        if (XTools.hasText(name)) {
            if ("\u5F20\u5B50\u9F99".equals(name)) {
                if (objectPool[0] == null)
                    objectPool[0] = new Actor(new Animation("/touxiang_0", 0, true));
                portrait = objectPool[0];
            } else if ("\u5434\u4F69\u513F".equals(name)) {
                if (objectPool[1] == null)
                    objectPool[1] = new Actor(new Animation("/touxiang_1", 0, true));
                portrait = objectPool[1];
            } else if ("\u8131\u8131".equals(name)) {
                if (objectPool[2] == null)
                    objectPool[2] = new Actor(new Animation("/touxiang_2", 0, true));
                portrait = objectPool[2];
            } else if ("\u6842\u5C9A".equals(name)) {
                if (objectPool[3] == null)
                    objectPool[3] = new Actor(new Animation("/touxiang_3", 0, true));
                portrait = objectPool[3];
            } else if ("\u9707\u5929".equals(name)) {
                if (objectPool[4] == null)
                    objectPool[4] = new Actor(new Animation("/touxiang_4", 0, true));
                portrait = objectPool[4];
            }
        }
        return portrait;
    }

    /**
     * Loads /jiaoxue_<mode>.png. Mode 1 adds a key wait over the scene before the text and two
     * more waits afterwards; every mode scrolls the text and then waits for confirm.
     */
    private static void showTutorial(int mode, String text) {
        Image2 image = Image2.load((new StringBuffer()).append("/jiaoxue_").append(mode).append(".png").toString());

        boolean waitingForStart = true;
        while (waitingForStart && mode == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(true, 0))
                waitingForStart = false;
            Game.waitFrame();
        }

        int imageX = Input.screenWidth() >> 1;
        int imageY = 40;
        // Screens under 320 pixels tall put the image at y 5 instead of 40, which leaves more room
        // for text.
        if (Input.screenHeight() < 320)
            imageY = 5;
        // With an image 100 tall on a 320-pixel screen, textTop is 145, textHeight 165 and textY
        // starts at 310; 4 lines take 84 pixels, so scrolling ends after 125 frames.
        int textTop = imageY + image.getHeight() + 5;
        int textWidth = Input.screenWidth() - 20;
        int textHeight = Input.screenHeight() - textTop - 10;
        String lines[] = XTools.splitText(text, textWidth);
        boolean scroll = true;
        int textY = textTop + textHeight;
        boolean skippable = true;
        // scroll the text upwards inside the clip area below the image
        while (scroll) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            graphics2.drawImage(image, imageX, imageY, 17);
            // Scrolling stops once the bottom of the whole text block has risen above textTop.
            if (textY + lines.length * 21 < textTop)
                scroll = false;
            int savedClip[] = graphics2.clip(10, textTop, textWidth, textHeight);
            for (int k = 0; k < lines.length; k++)
                graphics2.drawColorString(lines[k], 10, textY + 21 * k, 20, 0xffffff);

            graphics2.restoreClip(savedClip);
            graphics2.drawImage(image, imageX, imageY, 17);
            if (skippable && graphics2.checkKey(false, 0))
                skippable = false;
            textY -= 2;
            Game.waitFrame();
        }

        boolean waitingForBack = true;
        while (waitingForBack) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            graphics2.drawImage(image, imageX, imageY, 17);
            graphics2.setColor(0xffffff);
            // Shows only the right soft key label while waiting for confirm.
            graphics2.setSoftKeys(null, "\u8FD4\u56DE");
            if (Input.confirmPressed())
                waitingForBack = false;
            Game.waitFrame();
        }

        boolean waitingOnImage = true;
        while (waitingOnImage && mode == 1) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            graphics2.drawImage(image, imageX, imageY, 17);
            if (graphics2.checkKey(true, 0xffffff))
                waitingOnImage = false;
            Game.waitFrame();
        }

        boolean waitingOnScene = true;
        while (waitingOnScene && mode == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(false, 0xffffff))
                waitingOnScene = false;
            Game.waitFrame();
        }
    }

    /**
     * Follows the same sequence as showTutorial, but plays an intro animation over five images
     * first, draws the title screen behind the text, and sizes the layout from the first image's
     * height.
     */
    private static void showTutorialImages(int mode, String text) {
        String paths[] = {
                "/1.png", "/2.png", "/3.png", "/5.png", "/6.png"
        };
        Image2 images[] = new Image2[paths.length];
        for (int j = 0; j < images.length; j++)
            images[j] = Image2.load(paths[j]);

        boolean waitingForStart = true;
        while (waitingForStart && mode == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(true, 0))
                waitingForStart = false;
            Game.waitFrame();
        }

        MenuScreen.runIntroAnimation(images);
        int imageY = 40;
        if (Input.screenHeight() < 320)
            imageY = 5;
        int textTop = imageY + images[0].getHeight() + 5;
        int textWidth = Input.screenWidth() - 20;
        int textHeight = Input.screenHeight() - textTop - 10;
        String lines[] = XTools.splitText(text, textWidth);
        boolean scroll = true;
        int textY = textTop + textHeight;
        boolean skippable = true;
        while (scroll) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            MenuScreen.drawTitleScreen(graphics2, images);
            if (textY + lines.length * 21 < textTop)
                scroll = false;
            int savedClip[] = graphics2.clip(10, textTop, textWidth, textHeight);
            for (int k = 0; k < lines.length; k++)
                graphics2.drawColorString(lines[k], 10, textY + 21 * k, 20, 0xffffff);

            graphics2.restoreClip(savedClip);
            MenuScreen.drawTitleScreen(graphics2, images);
            if (skippable && graphics2.checkKey(false, 0))
                skippable = false;
            textY -= 2;
            Game.waitFrame();
        }

        boolean waitingForBack = true;
        while (waitingForBack) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            MenuScreen.drawTitleScreen(graphics2, images);
            graphics2.setColor(0xffffff);
            graphics2.setSoftKeys(null, "\u8FD4\u56DE");
            if (Input.confirmPressed())
                waitingForBack = false;
            Game.waitFrame();
        }

        boolean waitingOnImage = true;
        while (waitingOnImage && mode == 1) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            MenuScreen.drawTitleScreen(graphics2, images);
            if (graphics2.checkKey(true, 0xffffff))
                waitingOnImage = false;
            Game.waitFrame();
        }

        boolean waitingOnScene = true;
        while (waitingOnScene && mode == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(false, 0xffffff))
                waitingOnScene = false;
            Game.waitFrame();
        }
    }

    /**
     * Mode 1 first waits for a key over the scene. A single wrapped line fades in, holds and fades
     * out in the middle of the screen, while longer text scrolls up through a clipped area.
     */
    private static void showTextBlock(int mode, String text) {
        boolean waitingForStart = true;
        while (waitingForStart && mode == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(true, 0))
                waitingForStart = false;
            Game.waitFrame();
        }

        int top = 40;
        if (Input.screenHeight() < 320)
            top = 5;
        int textWidth = Input.screenWidth() - 20;
        String lines[] = XTools.splitText(text, textWidth);
        // Zero or one wrapped lines fade in, hold for 10 frames, then fade out; an empty result
        // from splitText would make lines[0] throw.
        if (lines.length <= 1) {
            // a single line fades in, stays, then fades out
            int fadeColors[] = Image2.createGradient(5, 0, 0xffffff);
            int fadeIn = 0;
            while (fadeIn < fadeColors.length) {
                Graphics2 graphics2;
                (graphics2 = Game.getGraphics()).clearScreen(0);
                graphics2.drawCenteredText(lines[0], fadeColors[fadeIn++]);
                Game.waitFrame();
            }

            int hold = 10;
            while (hold-- > 0) {
                Graphics2 graphics2;
                (graphics2 = Game.getGraphics()).clearScreen(0);
                graphics2.drawCenteredText(lines[0], fadeColors[fadeColors.length - 1]);
                Game.waitFrame();
            }

            int fadeOut = fadeColors.length - 1;
            while (fadeOut > 0) {
                Graphics2 graphics2;
                (graphics2 = Game.getGraphics()).clearScreen(0);
                graphics2.drawCenteredText(lines[0], fadeColors[fadeOut--]);
                Game.waitFrame();
            }
            return;
        }

        boolean scroll = true;
        // The clip area runs from top to 10 pixels above the bottom, and the text starts just
        // below it and rises 2 pixels a frame.
        int textHeight = Input.screenHeight() - top - 10;
        int textY = top + textHeight;
        while (scroll) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            if (textY + lines.length * 21 < top)
                scroll = false;
            int savedClip[] = graphics2.clip(10, top, textWidth, textHeight);
            for (int j = 0; j < lines.length; j++)
                graphics2.drawColorString(lines[j], 10, textY + 21 * j, 20, 0xffffff);

            graphics2.restoreClip(savedClip);
            textY -= 2;
            Game.waitFrame();
        }
    }

    /**
     * Runs a queued menu command; cmd[0] is the command and the rest are its arguments. Ids that
     * are not handled do nothing.
     */
    public final void handleCommand(int cmd[]) {
        switch (cmd[0]) {
            default:
                break;

            case 0:
                MenuScreen.runSystemMenu();
                return;

            case 1:
                MenuScreen.runStateMachine();
                return;

            case 2:
            {
                // Commands 2 and 6 both copy cmd[1] onward as battle arguments and reset the game
                // on a loss; they differ only in passing -1 or 0 to startBattle.
                int battleArgs[] = new int[cmd.length - 1];
                System.arraycopy(cmd, 1, battleArgs, 0, cmd.length - 1);
                boolean won = BattleScreen.startBattle(battleArgs, -1);
                if (!won) {
                    Game.reset();
                    return;
                }
                break;
            }

            case 3:
            {
                int mode = cmd[1];
                // While showAll is on, kind 9 actors are hidden, the selected actor's yOffset is
                // zeroed and the path is recomputed before the mode changes; after it, kind 9 is
                // shown again and actor slots from 1 upward are disabled.
                if (Game.showAll) {
                    Game.getScene().hideKind(9);
                    Game.getScene().getSelectedActor().yOffset = 0;
                    if (Game.getScene().actorSlots != null)
                        Game.getScene().computePath();
                }
                Settings.applyMode(mode);
                if (Game.showAll) {
                    Game.getScene().showKind(9);
                    if (Game.getScene().actorSlots != null) {
                        for (int slot = 1; slot < Game.getScene().actorSlots.length; slot++) {
                            Actor actor;
                            if ((actor = Game.getScene().actorSlots[slot]) != null)
                                actor.enable = false;
                        }

                        return;
                    }
                }
                break;
            }

            case 5:
                Input.beginFrame();
                MenuScreen.showWorldMap();
                Input.endFrame();
                return;

            case 6:
            {
                int battleArgs[] = new int[cmd.length - 1];
                System.arraycopy(cmd, 1, battleArgs, 0, cmd.length - 1);
                boolean won = BattleScreen.startBattle(battleArgs, 0);
                if (!won) {
                    Game.reset();
                    return;
                }
                break;
            }

            case 7:
                // Toggles showAll: turning it off recomputes the path when actor slots exist, and
                // turning it on disables every actor slot from index 1 up, leaving slot 0 as it
                // is.
                if (Game.showAll) {
                    Game.showAll = false;
                    if (Game.getScene().actorSlots != null) {
                        Game.getScene().computePath();
                        return;
                    }
                    break;
                }
                Game.showAll = true;
                if (Game.getScene().actorSlots != null) {
                    for (int slot = 1; slot < Game.getScene().actorSlots.length; slot++) {
                        Actor actor;
                        if ((actor = Game.getScene().actorSlots[slot]) != null) {
                            actor.enable = false;
                        }
                    }
                }
                break;
        }
    }
}
