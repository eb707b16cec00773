package unnamed;

/**
 * Scene that runs level script commands (handleEvent), menu commands (handleCommand) and per-frame
 * input (onStart); most commands block in their own frame loop until they finish.
 */
public final class LevelScene extends Scene {

    private Actor highlight;

    private ObjectList pieceList;

    private ObjectList pathList;

    private PathFinder pathFinder;

    private Actor activePiece;

    private int[][] buttonRects;

    static {
        // These local arrays are built and dropped; the initializer has no lasting effect.
        int ai[] = {7, 10, 6};
        int ai1[] = {3, 5, 4};
        int ai2[] = {11075307, 6684384, 4316080};
        int ai3[] = {16750453, 16728642, 13373184};
    }

    public LevelScene(int i) {
        super(i);
        StringBuffer stringbuffer = new StringBuffer();
        pieceList = new ObjectList();
        pathList = new ObjectList();
        // Four x, y, width, height touch rectangles used by onStart in pairs: rows 0 and 1 by
        // default, rows 2 and 3 when the screen is 360 wide.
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

    public final void paintScene(Graphics2 graphics2, boolean flag) {
        if (flag) Input.drawFrame(graphics2);
    }

    /**
     * Runs script command i with its arguments; each case reads a fixed number of entries from
     * ashort, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public final void handleEvent(int i, short[] ashort) {
        switch (i) {
            case 1: // '\001'
            {
                // Counts down from ashort[0], so the loop draws ashort[0] + 1 frames; a negative
                // count still draws one.
                short word0 = ashort[0];
                boolean flag = true;
                while (flag) {
                    Graphics2 graphics2 = Game.getGraphics();
                    updateCamera(false);
                    draw(graphics2);
                    if (--word0 < 0)
                        flag = false;
                    Game.waitFrame();
                }
                return;
            }

            case 2: // '\002'
            {
                short word1 = ashort[0];
                short word5 = ashort[1];
                short word9 = ashort[2];
                short word13 = word5;
                short word17 = word1;
                LevelScene levelscene1 = this;
                // The first argument is the second string passed to showTextWindow and the second
                // argument is the first, so the order is swapped on purpose.
                String s = Game.getString(word13);
                String s1 = Game.getString(word17);
                MenuScreen.showTextWindow(s1, s, levelscene1, word9);
                Input.flush();
                return;
            }

            case 3: // '\003'
                showDialog(ashort[0]);
                return;

            case 4: // '\004'
                // Stores a random value from 0 to 99 in the script variable; it fits a signed byte
                // without wrapping.
                Settings.vars[ashort[0]] = (byte) XTools.randomInt(0, 99);
                return;

            case 5: // '\005'
            {
                int l = ashort[0];
                setMode(l);
                return;
            }

            case 6: // '\006'
                flashColor(ashort[0], ashort[1]);
                return;

            case 7: // '\007'
            {
                short word3 = ashort[0];
                setFocus(getActor(word3));
                return;
            }

            case 8: // '\b'
                moveGroup(ashort);
                return;

            case 9: // '\t'
            {
                short word4 = ashort[0];
                short word6 = ashort[1];
                Actor mapsprite1 = getActor(word4);
                boolean flag2 = false;
                int l3 = word6;
                mapsprite1.setAction(l3, flag2);
                return;
            }

            case 10: // '\n'
                // With no arguments, blocks until the scroll already in progress finishes. With
                // arguments, sets a new target and speed, waits for it, then restores the default
                // speed of 8.
                if (ashort.length <= 0) {
                    boolean flag = true;
                    scrolling = true;
                    while (flag) {
                        Graphics2 graphics2_2 = Game.getGraphics();
                        updateCamera(true);
                        draw(graphics2_2);
                        if (!scrolling)
                            flag = false;
                        Game.waitFrame();
                    }
                    return;
                }
                scrolling = true;
                targetX = ashort[0];
                targetY = ashort[1];
                scrollSpeed = ashort[2];
                // Cleared before waiting so the scroll moves step by step instead of snapping to
                // the target.
                needsSnap = false;
                updateActors();
                scrollSpeed = 8;
                return;

            case 11: // '\013'
            {
                short word7 = ashort[0];
                short word10 = ashort[1];
                short word14 = ashort[2];
                short word18 = ashort[3];
                int j3 = word7;
                int i4 = word10;
                int k4 = word14;
                int l4 = word18;
                moveTo(j3, i4, k4, l4);
                return;
            }

            case 12: // '\f'
                animateActors();
                return;

            case 13: // '\r'
            {
                short word8 = ashort[0];
                short word11 = ashort[1];
                short word15 = ashort[2];
                short word19 = ashort[3];
                Actor mapsprite = getActor(word8);
                mapsprite.enable = true;
                boolean flag3 = false;
                int j4 = word11;
                mapsprite.setAction(j4, flag3);
                mapsprite.posX = word15;
                mapsprite.posY = word19;
                return;
            }

            case 14: // '\016'
            {
                Actor mapsprite2 = getActor(ashort[0]);
                mapsprite2.enable = false;
                return;
            }

            case 15: // '\017'
                waitForInput(true);
                return;

            case 16: // '\020'
                waitForInput(false);
                return;

            case 17: // '\021'
                scrollIn();
                return;

            case 18: // '\022'
                scrollOut();
                return;

            case 19: // '\023'
            {
                short word12 = ashort[0];
                short word16 = ashort[1];
                short word20 = ashort[2];
                int k5 = word12;
                int i6 = word16;
                int j6 = word20;
                Game.enterLevel(k5, i6, j6);
                return;
            }

            case 20: // '\024'
            {
                short word21 = ashort[0];
                String s2 = Game.getString(word21);
                showMessage(s2);
                Game.reset();
                return;
            }

            case 21: // '\025'
            {
                short word13 = ashort[0];
                String s4 = Game.getString(word13);
                showMessage(s4);
                Game.reset();
                return;
            }

            case 22: // '\026'
            {
                short word22 = ashort[0];
                // Stores 1 in the variable if the player confirms the prompt, otherwise 0.
                if (hasText(Game.getString(ashort[1]))) {
                    Settings.vars[word22] = 1;
                    return;
                }
                Settings.vars[word22] = 0;
                return;
            }

            case 23: // '\027'
            {
                short word16 = ashort[0];
                int l6 = word16;
                Game.addActiveItem(l6);
                // At most three unlock flags may be set: the item is always added, but its flag is
                // set only while fewer than three are set already.
                int i7 = 0;
                for (int j7 = 0; j7 < Mate.unlockFlags.length; j7++)
                    if (Mate.unlockFlags[j7])
                        i7++;

                if (i7 >= 3)
                    return;
                Mate.unlockFlags[ashort[0]] = true;
                return;
            }

            case 24: // '\030'
            {
                short word17 = ashort[0];
                int k7 = word17;
                Game.removeActiveItem(k7);
                // Clears the flag even if it was never set, so removing the item again does no
                // harm.
                Mate.unlockFlags[ashort[0]] = false;
                return;
            }

            case 25: // '\031'
            {
                short word18 = ashort[0];
                short word19 = ashort[1];
                short word22 = ashort[2];
                int l7 = word18;
                short i8 = word19;
                short j8 = word22;
                // The category selects which pool receives the amount; values outside 0 to 3 do
                // nothing.
                if (l7 == 0)
                    Mate.addMedicine(i8, j8);
                if (l7 == 1)
                    Mate.addItem(i8, j8);
                if (l7 == 2)
                    Mate.addScroll(i8, j8);
                if (l7 == 3)
                    Mate.addStone(i8, j8);
                return;
            }

            case 26: // '\032'
            {
                short word20 = ashort[0];
                short word21 = ashort[1];
                int k8 = word20;
                int l8 = word21;
                StringBuffer stringbuffer = new StringBuffer();
                Game.getItem(k8).addExp(l8, stringbuffer);
                MenuScreen.showDialogSimple(null, null, stringbuffer.toString());
                return;
            }

            case 27: // '\033'
            {
                short word23 = ashort[1];
                Game.getItem(ashort[0]).learnSkill(word23);
                return;
            }

            case 28: // '\034'
            {
                int k9 = 0;
                Game.getItem(k9).fillVitals();
                return;
            }

            case 29: // '\035'
            {
                short word24 = ashort[0];
                short word25 = ashort[1];
                short word26 = ashort[2];
                byte abyte2[] = Settings.vars;
                int l9 = word24;
                int i10 = word25;
                int j10 = word26;
                // Mode 1 negates the amount before addMoney; a result of 0 triggers the
                // sendSms(3) path when the handler is enabled.
                if (i10 == 1)
                    j10 = (short) -j10;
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

            case 30: // '\036'
                moveCharacter(ashort[0], ashort[1], ashort[2], ashort[3], ashort[4]);
                return;

            case 31: // '\037'
                Game.getItem(0).setSelected(ashort[0] - 1, false);
                return;

            case 32: // ' '
            {
                short word31 = ashort[0];
                int i11 = word31;
                // ashort[0] is the result variable and the rest are the battle arguments. Losing
                // the battle resets the game, so the 0 stored in the variable is only written just
                // before that reset.
                int ai1[] = new int[ashort.length - 1];
                for (int l11 = 0; l11 < ai1.length; l11++)
                    ai1[l11] = ashort[l11 + 1];

                if (BattleScreen.startBattle(ai1, 0)) {
                    Settings.vars[i11] = 1;
                    return;
                }
                Settings.vars[i11] = 0;
                Game.reset();
                return;
            }

            case 33: // '!'
            {
                short word32 = ashort[0];
                short word33 = ashort[1];
                int k12 = word32;
                int l12 = word33;
                MenuScreen.runBuySell(k12, l12);
                return;
            }

            case 34: // '"'
            {
                short word34 = ashort[0];
                short word35 = ashort[1];
                int i13 = word34;
                int j13 = word35;
                Mate.removeItemByType(word34, word35);
                return;
            }

            case 35: // '#'
            {
                short word36 = ashort[0];
                short word37 = ashort[1];
                int k13 = word36;
                int l13 = word37;
                sendChat(k13, l13);
                return;
            }

            case 36: // '$'
            {
                short word38 = ashort[0];
                short word39 = ashort[1];
                int i14 = word38;
                int j14 = word39;
                showTextBlock(i14, Game.getString(j14));
                return;
            }

            case 37: // '%'
                return;

            case 38: // '&'
            {
                short word41 = ashort[1];
                int l14 = word41;
                boolean flag1 = true;
                if (Game.getPlatform().isEnabled()) {
                    // Any of the first three unlocks skips the SMS prompt and counts as success;
                    // the variable is 0 only when the prompt is shown and fails.
                    for (int i15 = 0; i15 < 3; i15++)
                        if (Game.getPlatform().isUnlocked(i15))
                            flag1 = false;

                    if (flag1) {
                        if (Game.getPlatform().sendSms(l14)) {
                            Settings.vars[ashort[0]] = 1;
                            return;
                        }
                        Settings.vars[ashort[0]] = 0;
                        return;
                    }
                    Settings.vars[ashort[0]] = 1;
                    return;
                }
                Settings.vars[ashort[0]] = 1;
                return;
            }

            case 39: // '\''
            {
                short word42 = ashort[0];
                int k15 = word42;
                playAnimation(k15);
                return;
            }

            case 40: // '('
            {
                // ashort[0] is the result variable and the rest are string ids for the choices;
                // the chosen index is cast to byte when stored.
                String aString1[] = new String[ashort.length - 1];
                for (int j16 = 0; j16 < aString1.length; j16++)
                    aString1[j16] = Game.getString(ashort[j16 + 1]);

                Settings.vars[ashort[0]] = (byte) MenuScreen.selectFromList(aString1);
                return;
            }

            case 41: // ')'
                MenuScreen.runGamble();
                return;

            case 42: // '*'
            {
                short word44 = ashort[0];
                short word46 = ashort[2];
                short word47 = ashort[3];
                short word15 = word46;
                short word13 = word44;
                LevelScene levelscene = this;
                // Creates the pathfinder and lists only when missing, since this command can add
                // to them before initParticles uses them.
                if (pathFinder == null) {
                    levelscene.pathFinder = new PathFinder(levelscene.tileMap.tileIndices, levelscene.tileMap.cols, levelscene.tileMap.rows);
                    levelscene.pieceList = new ObjectList();
                    levelscene.pathList = new ObjectList();
                }
                Actor actor = levelscene.getActor(word13);
                // Positions are turned into tile coordinates by integer division; for example 40 /
                // 16 gives tile 2.
                int i2 = actor.posX / levelscene.tileMap.tileWidth;
                int j2 = actor.posY / levelscene.tileMap.tileHeight;
                int k2 = word15 / levelscene.tileMap.tileWidth;
                int l2 = word47 / levelscene.tileMap.tileHeight;
                levelscene.pathFinder.findPath(0, i2, j2, k2, l2);
                // the path is stored from goal to start, so reverse it
                int ai[][] = new int[levelscene.pathFinder.getPath().size()][];
                for (int i3 = levelscene.pathFinder.getPath().size() - 1; i3 >= 0; i3--)
                    ai[(levelscene.pathFinder.getPath().size() - i3) - 1] = (int[]) levelscene.pathFinder.getPath().get(i3);

                // pathList and pieceList are filled at the same time, so the same index refers to
                // one actor and its path.
                levelscene.pathList.add((Object) ai);
                levelscene.pieceList.add(actor);
                return;
            }

            case 43: // '+'
                initParticles();
                pathList.clear(); // a planned move runs once
                pieceList.clear();
                return;

            case 44: // ','
            {
                short word48 = ashort[0];
                short word49 = ashort[1];
                short word50 = ashort[2];
                short word24 = word50;
                short word26 = word49;
                short word28 = word48;
                LevelScene levelscene10 = this;
                // Same swapped order as case 2: ashort[1] becomes the second text argument and
                // ashort[0] the first.
                String s = Game.getString(word26);
                String s1 = Game.getString(word28);
                MenuScreen.showTextWindowAnim(s1, s, levelscene10, word24, false);
                Input.flush();
                return;
            }

            case 45: // '-'
            {
                short word51 = ashort[0];
                int j16 = word51;
                MenuScreen.showLevelGrid(j16);
                return;
            }

            case 46: // '.'
            {
                short aword1[] = new short[ashort.length - 1];
                for (int j2 = 0; j2 < ashort.length - 1; j2++)
                    aword1[j2] = ashort[j2 + 1];

                flashBoard(ashort[0], aword1);
                return;
            }

            case 47: // '/'
            {
                short word53 = ashort[0];
                short word54 = ashort[1];
                int j17 = word53;
                int i18 = word54;
                showTutorialImages(j17, Game.getString(i18));
                return;
            }

            case 48: // '0'
                MenuScreen.checkAchievements();
                return;

            case 49: // '1'
            {
                short word55 = ashort[0];
                short word56 = ashort[1];
                int j17 = word55;
                int i18 = word56;
                Settings.vars[j17] = (byte) Mate.getMedicineCount(i18);
                return;
            }

            case 50: // '2'
            {
                // first half of the arguments are values, second half are string ids
                String as1[] = new String[((ashort.length - 1) / 2) + 1];
                short aword2[] = new short[as1.length - 1];
                for (int k2 = 0; k2 < as1.length; k2++)
                    as1[k2] = Game.getString(ashort[k2 + 1 + aword2.length]);

                for (int l2 = 0; l2 < aword2.length; l2++)
                    aword2[l2] = ashort[l2 + 1];

                Settings.vars[ashort[0]] = (byte) MenuScreen.selectAffection(aword2, as1);
                return;
            }

            case 51: // '3'
            {
                short word58 = ashort[0];
                short word59 = ashort[1];
                int i18 = word58;
                int j18 = word59;
                Game.getItem(i18).levelUpTo(j18);
                return;
            }

            case 52: // '4'
                // When sound is disabled, execution breaks out of the switch, which has the same
                // effect as the returns elsewhere.
                if (XTools.mute) {
                    XTools.playSound(ashort[0], true);
                    return;
                }
                break;

            case 53: // '5'
            {
                // 1 when both characters have all four equipment slots filled
                boolean flag2 = true;
                outer:
                for (int l18 = 0; l18 < 2; l18++) {
                    Mate character = Game.getItem(l18);
                    // Slot 0 is not checked; only slots 1 to 4 have to be filled.
                    for (int i19 = 1; i19 < 5; i19++)
                        if (character.equipSlots[i19] == 0) {
                            flag2 = false;
                            break outer;
                        }
                }

                if (flag2) {
                    Settings.vars[ashort[0]] = 1;
                    return;
                }
                Settings.vars[ashort[0]] = 0;
                return;
            }

            case 54: // '6'
                // The stats menu runs between beginFrame and endFrame; keep the three calls in
                // this order.
                Input.beginFrame();
                MenuScreen.runEquipSlots();
                Input.endFrame();
                return;

            case 55: // '7'
            {
                short word61 = ashort[0];
                short word62 = ashort[1];
                int i19 = word61;
                int j19 = word62;
                showTutorial(i19, Game.getString(j19));
                return;
            }

            default:
                // Unknown command ids are reported and otherwise ignored.
                XTools.showError((new StringBuffer()).append("no implements command_").append(i).toString(), new IllegalStateException());
                break;
        }
    }

    /**
     * Scrolls the lines upwards from just below the screen, 3 pixels a frame with a 22-pixel line
     * height, until the last line has passed the top edge.
     */
    private static void showMessage(String s) {
        String as[] = XTools.splitText(s, Input.screenWidth() - 30);
        int i = Input.screenHeight() + 5;
        boolean flag = true;
        while (flag) {
            Graphics2 graphics2;
            (graphics2 = Game.getGraphics()).clearScreen(0);
            graphics2.setColor(0xffffff);
            int k;
            for (k = 0; k < as.length; k++) {
                // Only lines on or close to the screen are drawn; the extra 44 pixels allow for
                // text that starts just above the top edge.
                if (i + (k * 22) + 22 + 22 >= 0 && i + (k * 22) <= Input.screenHeight())
                    graphics2.drawString(as[k], 15, i + (k * 22), 20);
            }
            if (i + (k * 22) <= 0)
                flag = false;
            i -= 3;
            Game.waitFrame();
        }
    }

    private void playAnimation(int i) {
        Actor mapsprite = getActor(i);
        boolean _tmp = true;
        int i2 = 0;
        while (_tmp) {
            Graphics2 graphics2_1 = Game.getGraphics();
            if (mapsprite.isActionOver()) {
                mapsprite.enable = false;
                _tmp = false;
            }
            i2++;
            // small screens stop after a fixed number of frames
            if ((Input.screenWidth() == 176 || Input.screenWidth() == 320) && i2 > 20) {
                mapsprite.enable = false;
                _tmp = false;
            }
            drawSorted(graphics2_1, true);
            Game.waitFrame();
        }
    }

    /**
     * Plays the actor's action, and on each frame number listed in aword flashes the whole screen
     * red and yellow for four frames before going on.
     */
    private void flashBoard(int i, short aword[]) {
        Actor mapsprite = getActor(i);
        boolean flag = true;
        int k = 1;
        while (flag) {
            Graphics2 graphics2_1 = Game.getGraphics();
            if (mapsprite.isActionOver()) {
                mapsprite.enable = false;
                flag = false;
            }
            if (TextUtil.containsShort(k, aword)) {
                boolean flag1 = true;
                byte j1 = 0;
                while (flag1) {
                    j1++;
                    Graphics2 graphics21 = Game.getGraphics();
                    if (j1 % 2 == 0)
                        graphics21.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xff0000);
                    else
                        graphics21.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xfff000);
                    if (j1 > 3)
                        flag1 = false;
                    Game.waitFrame();
                }
            }
            k++;
            drawSorted(graphics2_1, true);
            Game.waitFrame();
        }
    }

    private void waitForInput(boolean flag) {
        boolean flag1 = true;
        while (flag1) {
            Graphics2 graphics2 = Game.getGraphics();
            drawCulled(graphics2, false);
            if (graphics2.checkKey(flag, 0))
                flag1 = false;
            Game.waitFrame();
        }
    }

    private void moveTo(int i, int j, int k, int l) {
        Actor mapsprite = getActor(i);
        boolean flag = true;
        mapsprite.walkTo(j, k, l, flag);
    }

    private void showDialog(short word0) {
        String as[] = TextUtil.wrapText(Game.getString(word0), Input.screenWidth() - 50);
        int l = Input.origins[0];
        short i1 = 20;
        boolean flag = true;
        for (int k = 0; k < as.length; k++) {
            String s = as[k];
            int j = TextUtil.getTextWidth(s);
            while (flag) {
                Graphics2 graphics2 = Game.getGraphics();
                updateCamera(false);
                draw(graphics2);
                // Each wrapped line stays for up to 20 frames and ends early when a skip is
                // requested; only the first line uses the origin color.
                if (i1 > 0 && !Input.skipPressed()) {
                    Input.drawLine(graphics2, s, l, j, 25);
                    i1--;
                } else {
                    flag = false;
                }
                Game.waitFrame();
            }
            l = TextUtil.defaultColorIndex;
            i1 = 20;
            flag = true;
        }
    }

    private void updateActors() {
        boolean flag = true;
        while (flag) {
            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(false);
            draw(graphics2);
            if (!scrolling)
                flag = false;
            Game.waitFrame();
        }
    }

    /**
     * Steps every moving actor once per frame until none is moving, then resets the selected
     * actor's speed to 8.
     */
    private void animateActors() {
        boolean flag = true;
        while (flag) {
            flag = false;
            for (int i = actorCount - 1; i >= 0; i--) {
                Actor mapsprite;
                if ((mapsprite = getActor(i)).isMoving) {
                    mapsprite.move();
                    mapsprite.updateMovement(true);
                    if (mapsprite.isMoving)
                        flag = true;
                }
            }

            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(false);
            draw(graphics2);
            Game.waitFrame();
        }

        getSelectedActor().vel = 8;
    }

    private void flashColor(int i, int j) {
        int color = GameData.clearColors[j];
        boolean flag = true;
        // even steps show the clear color, odd steps the scene
        int k = i << 1;
        while (flag) {
            Graphics2 graphics2 = Game.getGraphics();
            updateCamera(false);
            if (k > 0) {
                if (k % 2 == 0)
                    graphics2.clearScreen(color);
                else
                    drawCulled(graphics2, false);
            } else {
                flag = false;
            }
            Game.waitFrame();
            k--;
        }
    }

    private Actor findSpriteByType(int i) {
        for (int j = 0; j < actorCount; j++) {
            Actor mapsprite;
            // The argument is ignored; the search always looks for animId 6 and returns null when
            // none is found.
            if ((mapsprite = getActor(j)).animId == 6)
                return mapsprite;
        }

        return null;
    }

    private void moveGroup(short aword[]) {
        short word0 = aword[0];
        if (highlight == null) {
            // Created from the first actor with animId 6, so one must exist the first time this
            // runs, or the call throws NullPointerException.
            highlight = new Actor(findSpriteByType(6).getAnimation());
        }
        highlight.enable = true;
        highlight.setAction(word0, true);
        boolean flag1 = true;
        while (flag1) {
            Graphics2 graphics21 = Game.getGraphics();
            updateCamera(true);
            drawCulled(graphics21, true);
            for (int l = 1; l < aword.length; l++) {
                Actor mapsprite = getActor(aword[l]);
                highlight.posX = mapsprite.posX;
                // Draws the marker 40 pixels above each listed actor on every frame until its
                // action ends.
                highlight.posY = mapsprite.posY - 40;
                highlight.draw(graphics21, camX, camY);
            }

            highlight.advanceFrame();
            if (highlight.isActionOver())
                flag1 = false;
            Game.waitFrame();
        }

        highlight.enable = false;
    }

    private static boolean hasText(String s) {
        return MenuScreen.confirm(s);
    }

    private void moveCharacter(short word0, short word1, short word2, short word3, short word4) {
        Actor mapsprite;
        (mapsprite = getActor(word0)).enable = false;
        boolean flag = false;
        // The effect plays at the old position only when that position is strictly inside the
        // visible screen; it always plays at the new position.
        if (mapsprite.posX - camX > 0 && mapsprite.posX - camX < Input.screenWidth() && mapsprite.posY - camY > 0 && mapsprite.posY - camY < Input.screenHeight()) {
            selectSprite(mapsprite.posX, mapsprite.posY, word4);
        }
        selectSprite(word2, word3, word4);
        mapsprite.setAction(word1, flag);
        mapsprite.posX = word2;
        mapsprite.posY = word3;
        mapsprite.enable = true;
    }

    private void initParticles() {
        int i = 0;
        // Moves all pieces one path step at a time, waiting for every piece to finish that step
        // before the next; shorter paths simply stop early.
        for (int j = 0; j < pathList.size(); j++)
            i = Math.max(i, ((int[][]) pathList.get(j)).length);

        for (int j = 0; j < i; j++) {
            for (int i1 = 0; i1 < pieceList.size(); i1++) {
                if (j < ((int[][]) pathList.get(i1)).length) {
                    Actor mapsprite = (Actor) pieceList.get(i1);
                    int ai[] = ((int[][]) pathList.get(i1))[j];
                    // The target is the tile origin plus 8 pixels. With 16-pixel tiles, for
                    // example, tile 3 gives pixel 56.
                    int i2 = ai[0] * tileMap.tileWidth + 8;
                    int j2 = ai[1] * tileMap.tileHeight + 8;
                    int k2 = mapsprite.posX / tileMap.tileWidth;
                    int l2 = mapsprite.posY / tileMap.tileHeight;
                    // direction towards the next path tile: 3 right, 2 left, 1 down, 0 up
                    int dir = k2 < ai[0] ? 3 : k2 > ai[0] ? 2 : l2 < ai[1] ? 1 : l2 > ai[1] ? 0 : -1;
                    int l;
                    switch (dir) {
                        case 2: // '\002'
                        case 3: // '\003'
                            l = i2;
                            break;

                        case 0: // '\0'
                        case 1: // '\001'
                            l = j2;
                            break;

                        default:
                            l = -1;
                            break;
                    }
                    moveTo(mapsprite.actorId, l, tileMap.tileWidth, dir); // one tile a frame: walkTo stops within one step
                }
            }
            animateActors();
        }
    }

    private void selectSprite(int i, int j, short word0) {
        activePiece = getActor(word0);
        activePiece.enable = true;
        activePiece.setPosition(i, j);
        activePiece.setAction(0, true);
        int i1 = 0;
        boolean flag1 = true;
        while (flag1) {
            Graphics2 graphics2_1 = Game.getGraphics();
            i1++;
            if (activePiece.isActionOver())
                flag1 = false;
            // Same 20-frame cap for small screens as in playAnimation.
            if ((Input.screenWidth() == 176 || Input.screenWidth() == 320) && i1 > 20)
                flag1 = false;
            drawSorted(graphics2_1, true);
            Game.waitFrame();
        }
        activePiece.enable = false;
    }

    private static void sendChat(int i, int j) {
        // The reward text, experience and gold are joined with "|" separators in a single dialog.
        Message message = new Message(i, Settings.vars[j]);
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(message.text);
        stringbuffer.append("|");
        Game.getItem(0).addExp(message.offsetY, stringbuffer);
        stringbuffer.append("|");
        Mate.addGold(message.offsetX, stringbuffer);
        MenuScreen.showDialogSimple(Image2.load("/i_55.png"), null, stringbuffer.toString());
    }

    protected final void onStart() {
        int byte0 = 0;
        // A 360-wide screen uses the second pair of button rectangles.
        if (Input.screenWidth() == 360)
            byte0 = 2;
        if (Input.pressed(1024)) {
            toggleMinimap();
            return;
        }
        if (Input.pressed(32) || Input.isTapped(buttonRects[byte0][0], buttonRects[byte0][1], buttonRects[byte0][2], buttonRects[byte0][3])) {
            if (!Game.getPlatform().isEnabled())
                return;
            // Below 4 in variable 0, this prints a notice and does nothing else.
            if (Settings.vars[0] < 4) {
                MenuScreen.showNotice("\u6B64\u529F\u80FD\u5C1A\u672A\u5F00\u542F");
                return;
            }
            SmsRewardGame _tmp = Game.getPlatform();

            Game.getPlatform();
            if (_tmp.isUnlocked(4)) {
                enqueueCommand(7);
                return;
            }
            SmsRewardGame _tmp1 = Game.getPlatform();

            Game.getPlatform();
            _tmp1.sendSms(4);
            return;
        }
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
     * Returns a shared portrait actor for each known name, created on first request and kept in
     * objectPool; other names and empty text return null.
     */
    public final Object loadResource(String s) {
        Object obj = null;
        if (XTools.hasText(s)) {
            if ("\u5F20\u5B50\u9F99".equals(s)) {
                if (objectPool[0] == null)
                    objectPool[0] = new Actor(new Animation("/touxiang_0", 0, true));
                obj = objectPool[0];
            } else if ("\u5434\u4F69\u513F".equals(s)) {
                if (objectPool[1] == null)
                    objectPool[1] = new Actor(new Animation("/touxiang_1", 0, true));
                obj = objectPool[1];
            } else if ("\u8131\u8131".equals(s)) {
                if (objectPool[2] == null)
                    objectPool[2] = new Actor(new Animation("/touxiang_2", 0, true));
                obj = objectPool[2];
            } else if ("\u6842\u5C9A".equals(s)) {
                if (objectPool[3] == null)
                    objectPool[3] = new Actor(new Animation("/touxiang_3", 0, true));
                obj = objectPool[3];
            } else if ("\u9707\u5929".equals(s)) {
                if (objectPool[4] == null)
                    objectPool[4] = new Actor(new Animation("/touxiang_4", 0, true));
                obj = objectPool[4];
            }
        }
        return obj;
    }

    private static void showTutorial(int i, String s) {
        Image2 image2 = Image2.load((new StringBuffer()).append("/jiaoxue_").append(i).append(".png").toString());

        boolean flag = true;
        // Mode 1 first waits for a key with the scene visible, and at the end waits for two more
        // key steps; other modes skip those waits.
        while (flag && i == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(true, 0))
                flag = false;
            Game.waitFrame();
        }

        int l = Input.screenWidth() >> 1;
        int i1 = 40;
        if (Input.screenHeight() < 320)
            i1 = 5;
        // The text area starts 5 pixels below the image and ends 10 pixels above the bottom edge.
        int j1 = i1 + image2.getHeight() + 5;
        int k2 = Input.screenWidth() - 20;
        int l2 = Input.screenHeight() - j1 - 10;
        String as[] = XTools.splitText(s, k2);
        boolean scroll = true;
        // The text starts at the bottom of the clip area and moves up 2 pixels a frame, with a
        // 21-pixel line height, until the last line is above the top of the area.
        int l3 = j1 + l2;
        boolean skippable = true;
        // scroll the text upwards inside the clip area below the image
        while (scroll) {
            Graphics2 graphics21;
            (graphics21 = Game.getGraphics()).clearScreen(0);
            // The image is drawn again after the clip is restored so that text cannot cover it.
            graphics21.drawImage(image2, l, i1, 17);
            if (l3 + as.length * 21 < j1)
                scroll = false;
            int ai[] = graphics21.clip(10, j1, k2, l2);
            for (int k = 0; k < as.length; k++)
                graphics21.drawColorString(as[k], 10, l3 + 21 * k, 20, 0xffffff);

            graphics21.restoreClip(ai);
            graphics21.drawImage(image2, l, i1, 17);
            // The key only clears the flag; it does not stop the scroll early.
            if (skippable && graphics21.checkKey(false, 0))
                skippable = false;
            l3 -= 2;
            Game.waitFrame();
        }

        boolean flag1 = true;
        while (flag1) {
            Graphics2 graphics21;
            (graphics21 = Game.getGraphics()).clearScreen(0);
            graphics21.drawImage(image2, l, i1, 17);
            graphics21.setColor(0xffffff);
            graphics21.setSoftKeys(null, "\u8FD4\u56DE");
            if (Input.confirmPressed())
                flag1 = false;
            Game.waitFrame();
        }

        boolean flag2 = true;
        while (flag2 && i == 1) {
            Graphics2 graphics22;
            (graphics22 = Game.getGraphics()).clearScreen(0);
            graphics22.drawImage(image2, l, i1, 17);
            if (graphics22.checkKey(true, 0xffffff))
                flag2 = false;
            Game.waitFrame();
        }

        boolean flag3 = true;
        while (flag3 && i == 1) {
            Graphics2 graphics23 = Game.getGraphics();
            Game.getScene().drawCulled(graphics23, false);
            if (graphics23.checkKey(false, 0xffffff))
                flag3 = false;
            Game.waitFrame();
        }
    }

    private static void showTutorialImages(int i, String s) {
        String as[] = {
                "/1.png", "/2.png", "/3.png", "/5.png", "/6.png"
        };
        Image2 aimage2[] = new Image2[as.length];
        for (int l = 0; l < aimage2.length; l++)
            aimage2[l] = Image2.load(as[l]);

        boolean flag = true;
        while (flag && i == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(true, 0))
                flag = false;
            Game.waitFrame();
        }

        MenuScreen.runIntroAnimation(aimage2);
        int k1 = 40;
        if (Input.screenHeight() < 320)
            k1 = 5;
        // The layout follows the height of the first image.
        int l1 = k1 + aimage2[0].getHeight() + 5;
        int k2 = Input.screenWidth() - 20;
        int l2 = Input.screenHeight() - l1 - 10;
        String as3[] = XTools.splitText(s, k2);
        boolean scroll = true;
        int i3 = l1 + l2;
        boolean skippable = true;
        while (scroll) {
            Graphics2 graphics21;
            (graphics21 = Game.getGraphics()).clearScreen(0);
            MenuScreen.drawTitleScreen(graphics21, aimage2);
            if (i3 + as3.length * 21 < l1)
                scroll = false;
            int ai[] = graphics21.clip(10, l1, k2, l2);
            for (int k = 0; k < as3.length; k++)
                graphics21.drawColorString(as3[k], 10, i3 + 21 * k, 20, 0xffffff);

            graphics21.restoreClip(ai);
            MenuScreen.drawTitleScreen(graphics21, aimage2);
            if (skippable && graphics21.checkKey(false, 0))
                skippable = false;
            i3 -= 2;
            Game.waitFrame();
        }

        boolean flag1 = true;
        while (flag1) {
            Graphics2 graphics22;
            (graphics22 = Game.getGraphics()).clearScreen(0);
            MenuScreen.drawTitleScreen(graphics22, aimage2);
            graphics22.setColor(0xffffff);
            graphics22.setSoftKeys(null, "\u8FD4\u56DE");
            if (Input.confirmPressed())
                flag1 = false;
            Game.waitFrame();
        }

        boolean flag2 = true;
        while (flag2 && i == 1) {
            Graphics2 graphics23;
            (graphics23 = Game.getGraphics()).clearScreen(0);
            MenuScreen.drawTitleScreen(graphics23, aimage2);
            if (graphics23.checkKey(true, 0xffffff))
                flag2 = false;
            Game.waitFrame();
        }

        boolean flag3 = true;
        while (flag3 && i == 1) {
            Graphics2 graphics24 = Game.getGraphics();
            Game.getScene().drawCulled(graphics24, false);
            if (graphics24.checkKey(false, 0xffffff))
                flag3 = false;
            Game.waitFrame();
        }
    }

    private static void showTextBlock(int i, String s) {
        boolean flag = true;
        while (flag && i == 1) {
            Graphics2 graphics2 = Game.getGraphics();
            Game.getScene().drawCulled(graphics2, false);
            if (graphics2.checkKey(true, 0))
                flag = false;
            Game.waitFrame();
        }

        int l = 40;
        if (Input.screenHeight() < 320)
            l = 5;
        int k = l;
        int j1 = Input.screenWidth() - 20;
        String as[] = XTools.splitText(s, j1);
        // Zero or one wrapped lines fade in, hold for 10 frames, then fade out; an empty result
        // from splitText would make as[0] throw.
        if (as.length <= 1) {
            // a single line fades in, stays, then fades out
            int ai[] = Image2.createGradient(5, 0, 0xffffff);
            int k1 = 0;
            while (k1 < ai.length) {
                Graphics2 graphics2;
                (graphics2 = Game.getGraphics()).clearScreen(0);
                graphics2.drawCenteredText(as[0], ai[k1++]);
                Game.waitFrame();
            }

            int l1 = 10;
            while (l1-- > 0) {
                Graphics2 graphics2_1;
                (graphics2_1 = Game.getGraphics()).clearScreen(0);
                graphics2_1.drawCenteredText(as[0], ai[ai.length - 1]);
                Game.waitFrame();
            }

            int i2 = ai.length - 1;
            while (i2 > 0) {
                Graphics2 graphics2_2;
                (graphics2_2 = Game.getGraphics()).clearScreen(0);
                graphics2_2.drawCenteredText(as[0], ai[i2--]);
                Game.waitFrame();
            }
            return;
        }

        boolean scroll = true;
        int i1 = Input.screenHeight() - k - 10;
        int l1 = k + i1;
        while (scroll) {
            Graphics2 graphics2_1;
            (graphics2_1 = Game.getGraphics()).clearScreen(0);
            if (l1 + as.length * 21 < k)
                scroll = false;
            int clip1[] = graphics2_1.clip(10, k, j1, i1);
            for (int jl1 = 0; jl1 < as.length; jl1++)
                graphics2_1.drawColorString(as[jl1], 10, l1 + 21 * jl1, 20, 0xffffff);

            graphics2_1.restoreClip(clip1);
            l1 -= 2;
            Game.waitFrame();
        }
    }

    /**
     * Runs a queued menu command; ai[0] is the command and the rest are its arguments. Ids that
     * are not handled do nothing.
     */
    public final void handleCommand(int ai[]) {
        switch (ai[0]) {
            default:
                break;

            case 0: // '\0'
                MenuScreen.runShopSetup();
                return;

            case 1: // '\001'
                MenuScreen.runStateMachine();
                return;

            case 2: // '\002'
            {
                int ai1[] = new int[ai.length - 1];
                System.arraycopy(ai, 1, ai1, 0, ai.length - 1);
                boolean flag = BattleScreen.startBattle(ai1, -1);
                if (!flag) {
                    Game.reset();
                    return;
                }
                break;
            }

            case 3: // '\003'
            {
                int l = ai[1];
                // Markers of kind 9 are hidden before the mode change and shown again afterwards,
                // with the path recomputed, so they match the new mode.
                if (Game.showAll) {
                    Game.getScene().hideKind(9);
                    Game.getScene().getSelectedActor().yOffset = 0;
                    if (Game.getScene().actorSlots != null)
                        Game.getScene().computePath();
                }
                Settings.applyMode(l);
                if (Game.showAll) {
                    Game.getScene().showKind(9);
                    if (Game.getScene().actorSlots != null) {
                        // Slot 0 is kept enabled; every other occupied slot is hidden.
                        for (int i1 = 1; i1 < Game.getScene().actorSlots.length; i1++) {
                            Actor mapsprite;
                            if ((mapsprite = Game.getScene().actorSlots[i1]) != null)
                                mapsprite.enable = false;
                        }

                        return;
                    }
                }
                break;
            }

            case 5: // '\005'
                Input.beginFrame();
                MenuScreen.showWorldMap();
                Input.endFrame();
                return;

            case 6: // '\006'
            {
                int ai2[] = new int[ai.length - 1];
                System.arraycopy(ai, 1, ai2, 0, ai.length - 1);
                boolean flag1 = BattleScreen.startBattle(ai2, 0);
                if (!flag1) {
                    Game.reset();
                    return;
                }
                break;
            }

            case 7: // '\007'
                // Toggles showAll: turning it off recomputes the path, and turning it on hides
                // every slot except 0.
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
                    for (int k2 = 1; k2 < Game.getScene().actorSlots.length; k2++) {
                        Actor mapsprite1;
                        if ((mapsprite1 = Game.getScene().actorSlots[k2]) != null) {
                            mapsprite1.enable = false;
                        }
                    }
                }
                break;
        }
    }
}
