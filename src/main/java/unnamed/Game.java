/*
 * Runs the game's single main thread: it loads the data tables from resource files, plays a
 * skippable intro for five characters, and then alternates between the main menu and level play
 * until stop clears running. All state is static and shared. Other code ends a level by clearing
 * sceneRunning through reset, enterLevel or loadRecord, and the pending fields carry the player's
 * placement into the next playLevel call. Every drawn frame is framed by getGraphics and
 * waitFrame, which pads the frame to frameDelay milliseconds. Saves live in one record store:
 * slots other than 4 hold serialized game states, slot 4 is passed to the platform handler, and
 * record 5 holds three pairs of label strings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主逻辑引擎
 *
 * 负责管理游戏的初始化、主循环、关卡调度及全局状态的保存与恢复。
 */
public final class Game implements Runnable {

    // ==================== 帧率控制 ====================

    /**
     * 帧率延迟（毫秒）
     */
    private static int frameDelay;

    /**
     * 游戏运行标志
     */
    private static boolean running = true;

    /**
     * 帧计数器
     */
    private static int frameCount = 0;

    /**
     * 当前帧开始时间戳
     */
    private static long frameStartTime = 0;

    // ==================== 游戏状态 ====================

    /**
     * 当前游戏状态：0=主菜单，1=游戏中
     */
    private static int state = 0;

    /**
     * 游戏文本资源表（由 string.dat 加载）
     */
    private static String[] strings;

    /**
     * 所有队员（Mate）对象数组
     */
    private static Mate[] mates;

    /**
     * 当前队伍的成员 ID 数组
     */
    private static byte[] activeIds;

    /**
     * 场景循环活动标志
     */
    private static boolean sceneRunning = true;

    /**
     * 为 true 时，进入关卡后禁用场景中除第一个以外的角色
     */
    public static boolean showAll = false;

    /**
     * 当前关卡编号
     */
    public static int currentLevel = 1;

    /**
     * 当前场景实例
     */
    private static Scene currentScene;

    /**
     * 进入关卡时用于恢复玩家位置和动作的待处理数据（-1 表示无）
     * pendingIndex: 场景中的位置索引
     * pendingAction: 动作编号
     * pendingX/pendingY: 像素坐标（pendingIndex 为 -1 时使用）
     */
    private static int pendingIndex = -1;
    /**
     * playLevel checks only this field. When it is -1, the index and coordinates are ignored, and
     * after a restore both it and pendingIndex go back to -1.
     */
    private static int pendingAction = -1;
    /**
     * Used only when pendingIndex is -1, as loadRecord sets it. enterLevel resets these to -1 and
     * supplies an index instead.
     */
    private static int pendingX = -1;
    private static int pendingY = -1;

    static {
        String[] saveSlotNames = {"暂无存档", "第二存档", "第三存档", "**存档"};
    }

    /**
     * 游戏处理器（首次访问时创建）
     */
    private static SmsRewardGame gameHandler;

    // ==================== 游戏资源 ====================

    /**
     * 地面贴图（开场动画中横向平铺滚动）
     */
    private Image2 groundTile;

    /**
     * 开场动画顶部居中绘制的图片
     */
    private Image2 bubbleImage;

    /**
     * 头像动画精灵数组（每个开场角色一个）
     */
    private Actor[] avatars;

    /**
     * 战斗特效动画精灵数组（开场动画用）
     */
    private Actor[] effects;

    /**
     * 主角动画精灵数组（每个开场角色一个）
     */
    private Actor[] heroes;

    /**
     * 怪物动画精灵数组（每个开场角色一个）
     */
    private Actor[] monsters;

    /**
     * 名字提示条动画精灵数组（每个开场角色一个）
     */
    private Actor[] nameTags;

    /**
     * 地面背景滚动偏移量
     */
    private short scrollOffset = 0;

    // ==================== 构造与主循环 ====================

    /**
     * 构造函数
     *
     * @param slot 未使用
     */
    public Game(int slot) {
        // 初始化帧率延迟
        frameDelay = 80;
    }

    /**
     * 游戏主线程入口方法
     *
     * 负责资源初始化（脚本数据、物品数据、任务数据、怪物数据、技能数据），
     * 以及开场动画和主循环的流程调度（主菜单 / 关卡）。
     */
    public final void run() {
        // Input is set up before loading and the intro, which read screen size and key state
        // through it.
        Input.initialize();

        // Each loader below reads its stream in a fixed field order, so one wrong read shifts
        // every later field. An IOException skips the rest of this block and is passed to
        // showError.
        try {
            // --- 加载脚本与数据文件 ---
            getPlatform().showLogos();

            // 加载剧本数据
            Settings.loadScript("/script.dat");

            Colors.init();

            // 加载物品数据
            DataInputStream dis = XTools.openResource("/item.dat");
            // The order of these reads must match item.dat exactly. Each call consumes one table,
            // so reordering lines would assign tables to the wrong fields.
            Item.kinds = TextUtil.readShortArray2(dis);
            Item.names = TextUtil.readStringArray(dis);
            Item.icons = TextUtil.readShortArray2(dis);
            Item.descriptions = TextUtil.readStringArray(dis);
            Item.prices = TextUtil.readShortArray2(dis);
            Item.hpValues = TextUtil.readShortArray2(dis);
            Item.mpValues = TextUtil.readShortArray2(dis);
            Item.attackValues = TextUtil.readShortArray2(dis);
            Item.defenseValues = TextUtil.readShortArray2(dis);
            Item.speedValues = TextUtil.readShortArray2(dis);
            Item.hitValues = TextUtil.readShortArray2(dis);
            Item.dodgeValues = TextUtil.readShortArray2(dis);
            Item.critValues = TextUtil.readShortArray2(dis);
            Item.levelLimits = TextUtil.readShortArray2(dis);
            Item.targets = TextUtil.readShortArray2(dis);
            Item.effectIds = TextUtil.readShortArray2(dis);
            Item.durations = TextUtil.readShortArray2(dis);
            Item.sellPrices = TextUtil.readShortArray2(dis);
            Item.recipes = TextUtil.readShortMatrix(dis);
            Item.soundIds = TextUtil.readShortArray2(dis);
            Item.rarities = TextUtil.readShortArray2(dis);
            dis.close();

            // 加载任务数据
            dis = XTools.openResource("/mission.dat");
            // The same rule applies as for item.dat: these assignments follow the file's table
            // order, which is not grouped by field name.
            Message.typeOneNames = TextUtil.readStringArray(dis);
            Message.typeTwoNames = TextUtil.readStringArray(dis);
            Message.typeOneWidths = TextUtil.readShortArray2(dis);
            Message.typeTwoWidths = TextUtil.readShortArray2(dis);
            Message.typeTwoHeights = TextUtil.readShortArray2(dis);
            Message.typeZeroHeights = TextUtil.readShortArray2(dis);
            Message.typeTwoOffsetX = TextUtil.readShortArray2(dis);
            Message.typeTwoOffsetY = TextUtil.readShortArray2(dis);
            Message.typeTwoAdvance = TextUtil.readShortArray2(dis);
            Message.typeZeroNames = TextUtil.readStringArray(dis);
            Message.typeZeroLabels = TextUtil.readStringArray(dis);
            Message.typeZeroAdvance = TextUtil.readShortArray2(dis);
            Message.typeZeroOffsetX = TextUtil.readShortArray2(dis);
            Message.typeZeroOffsetY = TextUtil.readShortArray2(dis);
            Message.typeZeroExtra = TextUtil.readShortArray2(dis);
            Message.typeOneExtra = TextUtil.readShortArray2(dis);
            Message.labelSetE = TextUtil.readStringArray(dis);
            Message.labelSetF = TextUtil.readStringArray(dis);
            Message.labelSetG = TextUtil.readStringArray(dis);
            Message.typeOneAdvance = TextUtil.readShortArray2(dis);
            Message.typeOneOffsetX = TextUtil.readShortArray2(dis);
            Message.typeOneOffsetY = TextUtil.readShortArray2(dis);
            Message.typeTwoExtra = TextUtil.readShortArray2(dis);
            Message.typeOneWidthsExtra = TextUtil.readShortArray2(dis);
            dis.close();

            // 加载怪物数据
            dis = XTools.openResource("/monster.dat");
            // monster.dat holds nine single shorts read in this order, not arrays.
            Monster.baseHp = dis.readShort();
            Monster.baseAttack = dis.readShort();
            Monster.baseDefense = dis.readShort();
            Monster.baseSpeed = dis.readShort();
            Monster.hpVariation = dis.readShort();
            Monster.attackVariation = dis.readShort();
            Monster.defenseVariation = dis.readShort();
            Monster.speedVariation = dis.readShort();
            Monster.dodgeVariation = dis.readShort();
            dis.close();

            // 加载所有队员（Mate）对象
            Mate.loadMateTable();

            // 加载所有技能（Skill）数据
            Skill.loadSkills();

            // 加载游戏文本字符串表
            dis = XTools.openResource("/string.dat");
            // string.dat starts with a short count followed by that many UTF strings. getString
            // indexes this array directly, so it must be filled before any getString call.
            int stringCount = dis.readShort();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();

            // 初始化记录存档
            initRecords();

            // 初始化音效
            XTools.initSounds();

            getPlatform().showHelp();
        } catch (IOException e) {
            XTools.showError("World.ready() error.", e);
        }

        // --- 开场动画 ---
        boolean loopRunning = true;

        // 加载场景资源
        this.groundTile = Image2.load("/1.png");
        this.bubbleImage = Image2.load("/quan.png");
        // There are five slots each for avatars, heroes, monsters and name tags, one per intro
        // character matching heroIndex 0 to 4. There are only four effects: three are placed per
        // character, and effects[3] is drawn over the monster.
        this.avatars = new Actor[5];
        this.heroes = new Actor[5];
        this.effects = new Actor[4];
        this.monsters = new Actor[5];
        this.nameTags = new Actor[5];

        // 初始化战斗特效动画
        Animation slashEffectAnim = new Animation("/zdtexiao", 0, true);

        // 初始化名字提示条动画
        Animation nameTagAnim = new Animation("/mingzi", 0, true);

        // 初始化各角色的头像/主角/怪物动画精灵
        byte[] monsterGroupIds = new byte[]{5, 4, 1, 16, 3};
        for (int i = 0; i < this.avatars.length; i++) {
            // 头像精灵
            if (i != 4) {
                this.avatars[i] = new Actor(new Animation("/touxiang_" + i, 0, true));
                this.avatars[i].setAction(0);
            } else {
                this.avatars[i] = new Actor(new Animation("/touxiang_" + i, 0, true));
                this.avatars[i].setAction(0);
            }

            // 主角精灵
            if (i != 4) {
                this.heroes[i] = new Actor(new Animation("/zhujue0" + (i + 1), 0, true));
                this.heroes[i].setAction(0);
            } else {
                // Character 4 uses a monster animation in the hero slot. playIntro and playOpening
                // swap the drawing sides for this index and pass true when drawing its monster.
                this.heroes[i] = new Actor(new Animation("/guai_13", 0, true));
                this.heroes[i].setAction(0);
            }

            // 怪物精灵
            this.monsters[i] = new Actor(new Animation("/guai_" + monsterGroupIds[i], 0, true));
            this.monsters[i].setAction(0);

            // 名字提示条精灵
            this.nameTags[i] = new Actor();
            // All name tags share one animation. playNameIntro picks each character's actions from
            // it by heroIndex times 3.
            this.nameTags[i].setAnimData(nameTagAnim);
        }

        // 初始化战斗特效精灵
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new Actor();
            this.effects[i].setAnimData(slashEffectAnim);
            // Every effect starts on action 23. playOpening later changes the action of the first
            // three per character, and effects[3] keeps action 23.
            this.effects[i].setAction(23);
        }

        // 初始化角色索引并播放音效
        int heroIndex = 0;
        if (XTools.mute) {
            // Sound 0 loops during the intro only when XTools.mute is true. playLevel uses the
            // same check before starting level music.
            XTools.playSound(0, true);
        }

        // 重置头像位置
        for (int i = 0; i < this.avatars.length; i++) {
            this.avatars[i].posX = -75;
            this.avatars[i].posY = 60;
        }
        // Width picks the avatar start: 320 gives -35, 360 gives -20, and any other width keeps
        // -75. Avatar 4 then gets 10 more, for example -25 on a 320-wide screen.
        if (Input.screenWidth() == 320) {
            for (int i = 0; i < this.avatars.length; i++) {
                this.avatars[i].posX = -35;
            }
        } else if (Input.screenWidth() == 360) {
            for (int i = 0; i < this.avatars.length; i++) {
                this.avatars[i].posX = -20;
            }
        }
        this.avatars[4].posX += 10; // 调整第5个头像位置

        // --- 逐角色播放开场动画，玩家按键跳过时立即结束 ---
        boolean skipped = false;
        // Each character runs three stages in order. A stage returning true stops the remaining
        // stages and all later characters. The same effect actors are reused for every character,
        // so the position offsets added in playOpening add up from one character to the next.
        while (loopRunning) {
            skipped = playIntro(heroIndex);
            if (!skipped) {
                skipped = playOpening(heroIndex);
            }
            if (!skipped) {
                skipped = playNameIntro(heroIndex);
            }
            if (skipped) {
                break;
            }

            heroIndex++;
            if (heroIndex == 5) {
                // 5个角色全部播放完毕，结束循环
                loopRunning = false;
            }
        }

        // 释放动画资源
        this.releaseResources();

        // --- 跳过时的白屏过渡 ---
        if (skipped) {
            // This runs only after a skip. It draws white frames with the fade overlay while
            // fadeCount goes 1 to 11, so it lasts eleven frames.
            byte fadeCount = 0;
            boolean fadeRunning = true;
            while (fadeRunning) {
                Graphics2 g2 = getGraphics();
                g2.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xFFFFFF);
                fadeCount++;
                Colors.fade(g2, true, 0, 10);
                if (fadeCount > 10) {
                    fadeRunning = false;
                }
                waitFrame();
            }
        }

        // 开始进入游戏主循环
        while (running) {
            // Other code changes state: startNewGame and continueGame set it to 1, and reset sets
            // it to 0. The switch is evaluated again each time the menu or level call returns,
            // until stop clears running.
            switch (state) {
                case 0:
                    // 主菜单循环
                    MenuScreen.runMainMenu();
                    break;
                case 1:
                    // 游戏关卡循环
                    playLevel();
                    break;
            }
        }
        // Reached only after stop has cleared running and the current menu or level call has
        // returned.
        UrlLauncher.exitApp();
    }

    // ==================== 游戏状态入口方法 ====================

    /**
     * 停止游戏主循环
     */
    public static void stop() {
        // Takes effect only when run's outer loop checks running again, so the current menu or
        // level call must return first.
        running = false;
    }

    /**
     * 重置游戏状态到主菜单
     */
    public static void reset() {
        // Clearing sceneRunning ends the render loop in playLevel. With state 0, run's outer loop
        // then enters the main menu.
        state = 0;
        sceneRunning = false;
        Settings.notifyChange();
    }

    // ==================== 帧渲染 ====================

    /**
     * 开始新的一帧并获取绘图对象
     *
     * @return 绘图对象
     */
    public static Graphics2 getGraphics() {
        // waitFrame measures against the start time taken here, so every frame must call this
        // before waitFrame.
        frameStartTime = System.currentTimeMillis();
        Input.beginFrame();
        return Input.getGraphics();
    }

    /**
     * 结束当前帧并等待（控制帧率）
     */
    public static void waitFrame() {
        Input.endFrame();
        Input.flush();
        frameCount++;
        // When a pause is requested, the game thread polls every 100 ms until it ends. The paused
        // time counts toward the frame, so no extra wait follows.
        if (Input.isPauseRequested()) {
            while (Input.isPaused()) {
                XTools.sleep(100L);
            }
        }
        // Spins with yields for the rest of frameDelay. With frameDelay 80 and 30 ms of work, it
        // waits 50 ms more. A frame that took 80 ms or longer returns at once.
        long frameElapsed = System.currentTimeMillis() - frameStartTime;
        if (frameElapsed < (long) frameDelay) {
            long waitEnd = ((long) frameDelay - frameElapsed) + System.currentTimeMillis();
            while (waitEnd > System.currentTimeMillis()) {
                XTools.yieldThread();
            }
        }
    }

    // ==================== 静态查询方法 ====================

    /**
     * 获取当前帧计数
     *
     * @return 帧计数值
     */
    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * 根据索引获取文本资源字符串
     *
     * @param index 字符串表索引
     * @return 对应的字符串文本
     */
    public static String getString(int index) {
        // There is no bounds check. index must be below the count read from string.dat, and
        // strings stays null until run loads it.
        return strings[index];
    }

    /**
     * 获取当前关卡编号
     *
     * @return 当前关卡号
     */
    public static int getLevel() {
        return currentLevel;
    }

    // ==================== 关卡循环 ====================

    /**
     * 关卡逻辑循环
     *
     * 创建并初始化当前关卡场景，恢复待处理的玩家位置和动作，
     * 然后进入场景的主循环，直到场景结束。
     */
    private static void playLevel() {
        // Set before loading. The render loop below ends when enterLevel, loadRecord or reset
        // clears it.
        sceneRunning = true;
        // 清除关卡标志
        TextUtil.clearIntArray(Constants.levelFlags, 0);

        // 创建当前关卡场景
        currentScene = new LevelScene(currentLevel);
        // 播放关卡背景音乐（音乐索引 = 关卡映射表 + 1）
        if (XTools.mute) {
            // The sound number is one more than the table entry, so an entry of 2 plays sound 3.
            XTools.playSound(Constants.levelMusic[currentLevel] + 1, true);
        }
        System.out.println("[info] Level " + currentLevel + " enter...");

        // 初始化场景资源
        try {
            currentScene.loadLevel();
        } catch (IOException e) {
            XTools.showError("scene.initResource() error", e);
        }

        // --- 恢复玩家位置和动作 ---
        if (pendingAction != -1) {
            // A pendingIndex from enterLevel selects a stored scene position. Otherwise the pixel
            // coordinates set by loadRecord are used.
            Actor selectedActor = currentScene.getSelectedActor();
            if (pendingIndex != -1) {
                // 从场景的位置索引获取坐标
                int[] pos = currentScene.getActorPosition(pendingIndex);
                selectedActor.setPosition(pos[0], pos[1]);
            } else {
                // 直接使用保存的像素坐标
                selectedActor.setPosition(pendingX, pendingY);
            }
            // The restore is consumed here, so a later level entry without new pending data does
            // not apply it again.
            selectedActor.setAction(pendingAction, false);
            // 重置待恢复标志
            pendingAction = -1;
            pendingIndex = -1;
        }

        // When runFrame returns false, the transition is drawn with levelComplete false before the
        // level loop starts.
        if (!currentScene.runFrame()) {
            runTransition(currentScene, false);
        }

        // 禁用场景中除第一个以外的角色
        if (showAll && currentScene.actorSlots != null) {
            // Slot 0 stays enabled. Every other non-null slot is disabled while showAll is true.
            for (int i = 1; i < currentScene.actorSlots.length; i++) {
                Actor actor = currentScene.actorSlots[i];
                if (actor != null) {
                    actor.enable = false;
                }
            }
        }

        // 进入场景循环（直到 sceneRunning 被清除）
        while (sceneRunning) {
            // This loop adds no frame pacing of its own. It only checks sceneRunning between
            // render calls.
            currentScene.render();
        }

        // 播放结束过渡
        runTransition(currentScene, true);
        // The cache is cleared and currentScene dropped only after the closing transition, because
        // that transition still draws the scene.
        currentScene.clearSpriteCache();
        currentScene = null;
    }

    /**
     * 释放开场动画的资源
     */
    private void releaseResources() {
        // Drops the intro's references once all characters are done or skipped, before the menu
        // loop begins.
        this.groundTile = null;
        this.bubbleImage = null;
        this.avatars = null;
        this.heroes = null;
        this.effects = null;
        this.monsters = null;
        this.nameTags = null;
    }

    /**
     * 绘制开场动画背景（地面贴图横向滚动）
     *
     * @param g2 绘图对象
     */
    private void drawIntroGround(Graphics2 g2) {
        // Tiles are drawn at y 110 from scrollOffset: three copies for most widths, four at 360
        // and five at 320.
        g2.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0);
        g2.drawImage(this.groundTile, this.scrollOffset, 110, 0);
        g2.drawImage(this.groundTile, this.groundTile.getWidth() + this.scrollOffset, 110, 0);
        g2.drawImage(this.groundTile, (this.groundTile.getWidth() << 1) + this.scrollOffset, 110, 0);
        if (Input.screenWidth() == 360) {
            g2.drawImage(this.groundTile, this.groundTile.getWidth() * 3 + this.scrollOffset, 110, 0);
        } else if (Input.screenWidth() == 320) {
            g2.drawImage(this.groundTile, this.groundTile.getWidth() * 3 + this.scrollOffset, 110, 0);
            g2.drawImage(this.groundTile, (this.groundTile.getWidth() << 2) + this.scrollOffset, 110, 0);
        }
        // The offset moves 20 left per frame and is pulled back by one tile width once it passes a
        // full tile. With a 100-wide tile, the drawn values go 0, -20, …, -100, then -120 becomes
        // -20.
        this.scrollOffset -= 20;
        if (-this.scrollOffset > this.groundTile.getWidth()) {
            this.scrollOffset += this.groundTile.getWidth();
        }
        // Drawn after the ground so the image lies on top of it.
        g2.drawImage(this.bubbleImage, Input.screenWidth() / 2, 0, 17);
    }

    // ==================== 开场动画（相遇） ====================

    /**
     * 播放开场动画：怪物与主角从两侧移动相遇
     *
     * @param heroIndex 角色索引
     * @return true 表示动画被玩家跳过
     */
    private boolean playIntro(int heroIndex) {
        boolean animRunning = true;
        int frameCounter = 0;
        int approach = 0;
        boolean arrived = false;

        // 设置主角循环动画
        this.heroes[heroIndex].actionCycle = true;
        this.heroes[heroIndex].setAction(0);

        while (animRunning) {
            Graphics2 g2 = Game.getGraphics();
            this.drawIntroGround(g2);

            // 绘制头像（裁剪区域内）
            int[] savedView = g2.clip(80, 0, 150, 100);
            this.avatars[heroIndex].draw(g2, -155, -60);
            g2.restoreClip(savedView);

            // 绘制怪物和主角
            if (heroIndex != 4) {
                // With the final approach of 10, the monster is drawn at offset -90 and the hero
                // at -(screen width - 80), so the two close in from opposite sides.
                this.monsters[heroIndex].draw(g2, -approach * 9, -210);
                this.monsters[heroIndex].advanceFrame();
                this.heroes[heroIndex].draw(g2, -(Input.screenWidth() - (approach << 3)), -210);
                this.heroes[heroIndex].advanceFrame();
            } else {
                // For character 4 the two sprites trade paths, and the monster is drawn with the
                // extra true argument.
                this.monsters[heroIndex].draw(g2, -(Input.screenWidth() - (approach << 3)), -210, true);
                this.monsters[heroIndex].advanceFrame();
                this.heroes[heroIndex].draw(g2, -approach * 9, -210);
                this.heroes[heroIndex].advanceFrame();
            }

            frameCounter++;

            // 移动距离更新
            if (!arrived) {
                // The speed grows with frameCounter: approach goes 1, 3, 6, 10 and then stays at 10
                // from frame 4 on. The loop ends after frame 7.
                approach += frameCounter;
            }
            if (frameCounter > 3) {
                arrived = true;
            }
            if (frameCounter > 6) {
                animRunning = false;
            }

            // 检查玩家是否按下确定键跳过
            if (Input.confirmPressed()) {
                // run treats true as a skip and ends every remaining stage and character.
                return true;
            }
            // The hint string is drawn after the skip check, at half the screen width, one text
            // line plus 5 pixels above the bottom.
            g2.drawString("\u6309\u786e\u5b9a\u952e\u8df3\u8fc7", Input.screenWidth() / 2, Input.screenHeight() - TextUtil.lineHeight - 5, 17, 0xFFFFFF, 0);
            waitFrame();
        }
        return false;
    }

    // ==================== 开场动画（对战） ====================

    /**
     * 播放战斗开场动画
     *
     * 主角攻击，战斗特效出现，然后白屏过渡。
     *
     * @param heroIndex 角色索引
     * @return true 表示动画被玩家跳过
     */
    private boolean playOpening(int heroIndex) {
        boolean animRunning = true;
        int timer = 0;
        boolean slashPlayed = false;
        boolean fadeoutPlayed = false;

        // 设置主角攻击动画（不循环）
        this.heroes[heroIndex].setAction(9);
        this.heroes[heroIndex].actionCycle = false;

        // 按角色设置战斗特效的位置和动作
        switch (heroIndex) {
            case 0:
                for (int i = 0; i < this.effects.length - 1; i++) {
                    this.effects[i].setAction(4);
                }
                break;
            case 1:
                for (int i = 0; i < this.effects.length - 1; i++) {
                    this.effects[i].posX += 20;
                    this.effects[i].posY += 30;
                    this.effects[i].setAction(6);
                }
                break;
            case 2:
                this.heroes[heroIndex].posX -= 40;
                for (int i = 0; i < this.effects.length - 1; i++) {
                    this.effects[i].posX += 10;
                    this.effects[i].posY -= 10;
                    this.effects[i].setAction(23);
                }
                break;
            case 3:
                for (int i = 0; i < this.effects.length - 1; i++) {
                    this.effects[i].posY -= 30;
                    this.effects[i].posX += 20;
                    this.effects[i].setAction(7);
                }
                break;
            case 4:
                for (int i = 0; i < this.effects.length - 1; i++) {
                    this.effects[i].posX += 80;
                    this.effects[i].setAction(32);
                }
                this.effects[3].posX += 80;
                break;
        }

        while (animRunning) {
            Graphics2 g2 = Game.getGraphics();
            this.drawIntroGround(g2);

            // 绘制头像
            int[] savedView = g2.clip(80, 0, 150, 100);
            this.avatars[heroIndex].draw(g2, -155, -60);
            g2.restoreClip(savedView);

            // 在主角攻击动作结束后显示攻击特效
            if (this.heroes[heroIndex].isActionOver() && !slashPlayed) {
                if (heroIndex != 4) {
                    this.effects[0].draw(g2, -50, -180);
                    this.effects[1].draw(g2, -100, -190);
                } else {
                    this.effects[0].draw(g2, -50, -180, true);
                    this.effects[1].draw(g2, -100, -190, true);
                }
                this.effects[0].advanceFrame();
                this.effects[1].advanceFrame();
            }

            // 绘制怪物
            if (heroIndex != 4) {
                this.monsters[heroIndex].draw(g2, -90, -210);
            } else {
                this.monsters[heroIndex].draw(g2, -177, -210, true);
            }
            // After slashPlayed, the monster and hero are still drawn but no longer advanced, so
            // each holds its last frame.
            if (!slashPlayed) {
                this.monsters[heroIndex].advanceFrame();
            }

            // 绘制第4个特效
            if (!slashPlayed) {
                // effects[3] plays over the monster from the first frame until slashPlayed.
                if (heroIndex != 4) {
                    this.effects[3].draw(g2, -90, -210);
                } else {
                    this.effects[3].draw(g2, -90, -210, true);
                }
                this.effects[3].advanceFrame();
            }

            // 绘制主角
            if (heroIndex != 4) {
                this.heroes[heroIndex].draw(g2, -177, -210);
            } else {
                this.heroes[heroIndex].draw(g2, -90, -210);
            }
            if (!slashPlayed) {
                this.heroes[heroIndex].advanceFrame();
            }

            // 主角攻击动作结束后绘制第3个特效
            if (this.heroes[heroIndex].isActionOver() && !slashPlayed) {
                if (heroIndex != 4) {
                    this.effects[2].draw(g2, -60, -220);
                } else {
                    this.effects[2].draw(g2, -60, -220, true);
                }
                this.effects[2].advanceFrame();
            }

            // 特效播完后开始计时
            if (this.effects[0].isActionOver() && !slashPlayed) {
                slashPlayed = true;
                timer = 0;
            }

            // 等待若干帧后开始白屏过渡
            if (slashPlayed && !fadeoutPlayed) {
                timer++;
                if (timer > 8) {
                    fadeoutPlayed = true;
                    timer = 0;
                }
            }

            if (fadeoutPlayed) {
                // The white fill plus Colors.fade is the same white-screen step that run uses
                // after a skip.
                g2.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xFFFFFF);
                timer++;
                Colors.fade(g2, true, 0, 10);
                if (timer > 10) {
                    animRunning = false;
                }
            }

            // 检查玩家是否按下确定键跳过
            if (Input.confirmPressed()) {
                return true;
            }
            g2.drawString("\u6309\u786e\u5b9a\u952e\u8df3\u8fc7", Input.screenWidth() / 2, Input.screenHeight() - TextUtil.lineHeight - 5, 17, 0xFFFFFF, 0);
            waitFrame();
        }
        return false;
    }

    // ==================== 名字过场动画 ====================

    /**
     * 播放名字过场动画
     *
     * 角色名字卡片移入，播放展示动作，然后移出屏幕并白屏过渡。
     *
     * @param heroIndex 角色索引
     * @return true 表示动画被玩家跳过
     */
    private boolean playNameIntro(int heroIndex) {
        boolean animRunning = true;
        boolean fadeoutPlayed = false;
        int timer = 0;
        int tagX = 0;
        // 0=移入，1=展示，3=移出，4=结束
        int phase = 0;

        // Each character's actions come in threes: heroIndex*3 to slide in, +2 for the display and
        // +1 to slide out. For example, character 2 uses 6, 8 and 7.
        this.nameTags[heroIndex].setAction(heroIndex * 3);

        while (animRunning) {
            Graphics2 g2 = Game.getGraphics();
            g2.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0);

            // 绘制名字提示条
            this.nameTags[heroIndex].draw(g2, -tagX, -Input.screenHeight() / 2);
            this.nameTags[heroIndex].advanceFrame();

            if (tagX < 120) {
                // timer starts at 0, so the tag moves by 0, 20, 40 … until tagX reaches 120.
                tagX += timer * 20;
            } else if (phase == 0) {
                // With timer values 0, 1, 2 and 3, tagX goes 0, 20, 60, 120, so the display phase
                // starts on the fifth frame.
                phase = 1;
                this.nameTags[heroIndex].setAction(heroIndex * 3 + 2);
            }

            if (phase == 1) {
                // During the display the tag creeps 1 pixel per frame until the display action
                // finishes.
                tagX++;
                if (this.nameTags[heroIndex].isActionOver()) {
                    phase = 3;
                    this.nameTags[heroIndex].setAction(heroIndex * 3 + 1);
                    timer = 0;
                }
            }

            // The exit begins in the same frame with timer 0, so tagX gains 0, 20, 40, 60 and so
            // on, speeding up every frame.
            if (phase == 3) {
                tagX += timer * 20;
                // The exit slide ends only once tagX passes the screen width plus 1250, and
                // then the 11-frame fade starts.
                if (tagX > Input.screenWidth() + 1250) {
                    phase = 4;
                    fadeoutPlayed = true;
                    timer = 0;
                }
            }

            // One timer drives both slide speed and fade. It is reset when the exit starts and
            // again when the fade starts, and the loop ends once it passes 10 during the fade.
            timer++;
            if (fadeoutPlayed) {
                g2.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0xFFFFFF);
                Colors.fade(g2, true, 0, 10);
                if (timer > 10) {
                    animRunning = false;
                }
            }

            // 检查玩家是否按下确定键跳过
            if (Input.confirmPressed()) {
                return true;
            }
            g2.drawString("\u6309\u786e\u5b9a\u952e\u8df3\u8fc7", Input.screenWidth() / 2, Input.screenHeight() - TextUtil.lineHeight - 5, 17, 0xFFFFFF, 0);
            waitFrame();
        }
        return false;
    }

    /**
     * 逐帧绘制场景，直到绘图对象的过渡效果完成
     *
     * @param scene         关卡场景
     * @param levelComplete 传给过渡效果的标志（关卡结束时为 true）
     */
    private static void runTransition(Scene scene, boolean levelComplete) {
        boolean transitionRunning = true;

        while (transitionRunning) {
            // Each frame redraws the scene with drawCulled(false) and then asks g2.transition for
            // the effect. The loop continues until transition returns true.
            Graphics2 g2 = Game.getGraphics();

            // 绘制场景
            scene.drawCulled(g2, false);

            // 过渡完成后退出
            if (g2.transition(levelComplete, 0)) {
                transitionRunning = false;
            }

            Game.waitFrame();
        }
    }

    // ==================== 关卡切换与跳转 ====================

    /**
     * 跳转到指定关卡
     *
     * 结束当前关卡循环，记录目标关卡及进入后要恢复的位置索引和动作。
     *
     * @param levelIndex       目标关卡编号
     * @param selectedIndex    进入关卡后玩家的位置索引
     * @param selectedActionId 进入关卡后玩家的动作编号
     */
    public static void enterLevel(int levelIndex, int selectedIndex, int selectedActionId) {
        // Only records the jump. The running playLevel sees sceneRunning false and plays its
        // closing transition, and with state still 1, run calls playLevel again for levelIndex.
        sceneRunning = false;
        currentLevel = levelIndex;
        pendingIndex = selectedIndex;
        pendingAction = selectedActionId;
        // If selectedIndex is -1 while selectedActionId is not, playLevel places the actor at -1,
        // -1.
        pendingX = -1;
        pendingY = -1;
        Settings.notifyChange();
    }

    // ==================== 访问器 ====================

    /**
     * 获取当前场景实例
     *
     * @return 当前场景对象
     */
    public static Scene getScene() {
        return currentScene;
    }

    /**
     * 获取游戏处理器实例（首次调用时创建）
     *
     * @return SmsRewardGame 实例
     */
    public static SmsRewardGame getPlatform() {
        // Created lazily on first call. The field is typed SmsRewardGame, and the instance is a
        // GameScreen.
        if (gameHandler == null) {
            gameHandler = new GameScreen();
        }
        return gameHandler;
    }

    // ==================== 存档管理 ====================

    /**
     * 开始新游戏
     *
     * 重置所有数据为初始状态，进入游戏状态。
     */
    public static void startNewGame() {
        resetGame();
        // state 1 takes effect when the current menu call returns to run's loop.
        state = 1;
        // Only the first Mate stays unlocked in a new game. resetGame must run first so mates and
        // the team are rebuilt.
        TextUtil.clearBoolArray(Mate.unlockFlags, false);
        Mate.unlockFlags[0] = true; // 解锁第一个角色
    }

    /**
     * 继续游戏
     *
     * GameMenu.saveGame(false) 返回 true 时进入游戏状态。
     *
     * @return true 表示进入游戏状态
     */
    public static boolean continueGame() {
        // When saveGame(false) returns false, state stays unchanged.
        if (MenuScreen.saveGame(false)) {
            state = 1;
            return true;
        }
        return false;
    }

    /**
     * 初始化记录存档
     *
     * 打开或创建 "r3_rms" 存储。首次运行时添加5条单字节记录并保存记录4，
     * 否则读取记录4。
     */
    private static void initRecords() {
        try {
            boolean needInit = false;

            // 打开或创建存档存储
            RecordStore rs = RecordStore.openRecordStore("r3_rms", true);
            // A store with no records is treated as a first run. The five one-byte records added
            // become record IDs 1 to 5, the ids used by the save and ranking methods.
            int numRecords = rs.getNumRecords();

            if (numRecords <= 0) {
                // 首次运行，初始化所有记录
                for (int i = 0; i < 5; i++) {
                    // A record size of exactly 1 is the empty marker checked by getRecordFlags and
                    // loadRankings.
                    byte[] data = new byte[1];
                    data[0] = 0;
                    rs.addRecord(data, 0, 1);
                }
                needInit = true;
            }
            // Closed before the call below. Slot 4 goes to the platform handler: saveProgress on
            // the first run, loadProgress otherwise.
            rs.closeRecordStore();

            if (needInit) {
                saveRecord(4);
            } else {
                loadRecord(4);
            }
        } catch (RecordStoreException e) {
            XTools.showError("World.initRMS() throw exption.", e);
        }
    }

    /**
     * 重置游戏到初始状态
     *
     * 清除标志，回到第1关，重建所有队员，队伍只保留初始角色。
     */
    public static void resetGame() {
        // Settings and scene flags are reset first. mates is then rebuilt with Mate.mateCount
        // fresh entries, replacing any earlier objects.
        Settings.resetAll();
        Scene.clearFlags();

        currentLevel = 1;
        pendingIndex = -1;
        pendingAction = -1;
        pendingX = -1;
        pendingY = -1;

        // 重建所有队员
        mates = new Mate[Mate.mateCount];
        for (int i = 0; i < Mate.mateCount; i++) {
            mates[i] = new Mate(i);
        }

        // 队伍只有1个成员（初始角色）
        activeIds = new byte[]{0};
    }

    /**
     * 保存游戏记录到指定记录
     *
     * 将当前游戏状态序列化后保存到 RecordStore 的对应记录。
     * 记录4直接交由游戏处理器处理。
     *
     * @param slot 记录编号
     */
    public static void saveRecord(int slot) {
        // Slot 4 goes to the platform handler and never touches the record store.
        if (slot == 4) {
            getPlatform().saveProgress();
            return;
        }

        try {
            // 打开存档存储
            RecordStore rs = RecordStore.openRecordStore("r3_rms", false);

            // 序列化游戏状态到字节流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (slot == 4) {
                getPlatform().saveProgress();
            } else {
                // 保存场景标志
                Scene.saveFlags(dos);
                // loadRecord reads back this order: scene flags, Settings, level as a byte, then
                // x, y and action as shorts, then the mate block from saveMates.
                Settings.save(dos);

                // 保存当前关卡及角色位置和动作
                Actor actor = currentScene.getSelectedActor();
                // The level must fit a signed byte, because loadRecord reads it back with
                // readByte. x, y and action are 16-bit.
                dos.writeByte(currentLevel);
                if (actor != null) {
                    dos.writeShort(actor.posX);
                    dos.writeShort(actor.posY);
                    dos.writeShort(actor.curAction);
                } else {
                    // With no selected actor, -1 is stored for all three. On load, pendingAction
                    // -1 then skips the restore in playLevel.
                    dos.writeShort(-1);
                    dos.writeShort(-1);
                    dos.writeShort(-1);
                }

                // 保存队员（Mate）数据
                saveMates(dos);
            }

            // 将字节流写入存档
            byte[] saveData = baos.toByteArray();
            dos.close();
            baos.close();
            // setRecord replaces the whole record, so the slot's size becomes this save's length
            // and no longer matches the one-byte empty marker.
            rs.setRecord(slot, saveData, 0, saveData.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            XTools.showError("World.saveRecord(int) throw exption", e);
        } catch (IOException e) {
            XTools.showError("存档格式异常！", e);
        }
    }

    /**
     * 从指定记录加载游戏
     *
     * 与 saveRecord 相对，读取存档数据并恢复游戏状态。
     * 记录4直接交由游戏处理器处理。
     *
     * @param slot 记录编号
     */
    public static void loadRecord(int slot) {
        if (slot == 4) {
            getPlatform().loadProgress();
            return;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("r3_rms", false);
            // Slots other than 4 are read in exactly the order saveRecord wrote them.
            byte[] saveData = rs.getRecord(slot);
            DataInputStream dis = XTools.createDataInput(saveData);

            if (slot == 4) {
                getPlatform().loadProgress();
            } else {
                // 加载场景标志
                Scene.loadFlags(dis);
                Settings.load(dis);

                // 加载关卡及角色位置和动作
                short levelIndex = dis.readByte();
                short posX = dis.readShort();
                short posY = dis.readShort();
                short actionIndex = dis.readShort();

                // 跳转到存档的关卡
                sceneRunning = false;
                currentLevel = levelIndex;
                pendingX = posX;
                pendingY = posY;
                pendingAction = actionIndex;
                pendingIndex = -1;
                Settings.notifyChange();

                // 恢复队员数据
                mates = new Mate[Mate.mateCount];
                for (int i = 0; i < Mate.mateCount; i++) {
                    mates[i] = new Mate(i);
                }
                for (int i = 0; i < Mate.mateCount; i++) {
                    mates[i].load(dis);
                }
                // These three bytes sit after the Mate records, in the same order saveMates writes
                // them; any change to the write order must be mirrored here or every later field
                // is misread.
                Settings.vars[3] = dis.readByte();
                Settings.vars[4] = dis.readByte();
                Settings.vars[5] = dis.readByte();

                // 恢复队伍
                activeIds = new byte[dis.readByte()];
                for (int i = 0; i < activeIds.length; i++) {
                    activeIds[i] = dis.readByte();
                }

                // 恢复Mate类静态数据
                Mate.loadStatic(dis);
            }

            dis.close();
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            XTools.showError("World.loadRecord(int) throw exption", e);
        } catch (IOException e) {
            XTools.showError("存档格式异常！", e);
        }
    }

    /**
     * 获取记录1~3的空存档标志
     *
     * @return 布尔数组，true表示该记录大小为1（空存档），长度为3
     */
    public static boolean[] getRecordFlags() {
        try {
            boolean[] flags = new boolean[3];
            RecordStore rs = RecordStore.openRecordStore("r3_rms", false);

            // Entry i checks record i+1, so flags[0] reflects record 1. A size of exactly 1 means
            // the slot holds only initRecords' placeholder byte.
            for (int i = 0; i < 3; i++) {
                int recordSize = rs.getRecordSize(i + 1);
                if (recordSize == 1) {
                    flags[i] = true;
                } else {
                    flags[i] = false;
                }
            }

            rs.closeRecordStore();
            return flags;
        } catch (Throwable e) {
            // sneakyThrow throws the original exception unchanged, including checked
            // RecordStoreException. The throw keyword here only ends the method in Java's view.
            throw sneakyThrow(e);
        }
    }

    /**
     * 读取存档信息
     *
     * 从记录5读取三组存档信息，每组两个字符串；记录为空时返回默认文本。
     *
     * @return 二维数组，[存档索引][0, 1]，长度为3
     */
    public static String[][] loadRankings() {
        try {
            String[][] rankings = new String[3][2];
            RecordStore rs = RecordStore.openRecordStore("r3_rms", false);

            // When record 5 is still the one-byte placeholder, all three entries get the default
            // text.
            if (rs.getRecordSize(5) == 1) {
                // 暂无存档信息
                for (int i = 0; i < rankings.length; i++) {
                    rankings[i][0] = "暂无存档";
                    rankings[i][1] = "";
                }
            } else {
                byte[] data = rs.getRecord(5);
                DataInputStream dis = XTools.createDataInput(data);

                // Reads six UTF strings in pairs, the layout saveRankings writes.
                for (int i = 0; i < rankings.length; i++) {
                    rankings[i][0] = dis.readUTF();
                    rankings[i][1] = dis.readUTF();
                }
                dis.close();
            }

            rs.closeRecordStore();
            return rankings;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 保存存档信息
     *
     * 将每组两个字符串写入记录5。
     *
     * @param rankings 二维数组，[存档索引][0, 1]
     */
    public static void saveRankings(String[][] rankings) {
        try {
            RecordStore rs = RecordStore.openRecordStore("r3_rms", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Writes every entry of rankings as two strings. loadRankings reads back exactly three
            // pairs. A null string makes writeUTF throw, and sneakyThrow passes that on.
            for (int i = 0; i < rankings.length; i++) {
                dos.writeUTF(rankings[i][0]);
                dos.writeUTF(rankings[i][1]);
            }

            // Flushed before toByteArray so every written byte is in the buffer.
            dos.flush();
            byte[] data = baos.toByteArray();
            rs.setRecord(5, data, 0, data.length);
            dos.close();
            baos.close();
            rs.closeRecordStore();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 保存所有Mate数据到存档流
     *
     * @param dos 数据输出流
     * @throws IOException 写入异常时抛出
     */
    private static void saveMates(DataOutputStream dos) throws IOException {
        // 保存所有队员属性
        for (int i = 0; i < Mate.mateCount; i++) {
            // Writes each mate in id order. mates must already be built by resetGame or
            // loadRecord.
            mates[i].save(dos);
        }

        // These three Settings values sit between the mate records and the party, matching the
        // reads in loadRecord.
        dos.writeByte(Settings.vars[3]);
        dos.writeByte(Settings.vars[4]);
        dos.writeByte(Settings.vars[5]);

        // 保存队伍
        dos.writeByte(activeIds.length);
        // The party size is one signed byte, so the count must stay below 128 to read back as a
        // valid array length.
        for (int i = 0; i < activeIds.length; i++) {
            dos.writeByte(activeIds[i]);
        }

        // 保存Mate类静态数据
        Mate.saveStatic(dos);
    }

    /**
     * 根据ID获取Mate对象
     *
     * @param id 队员ID
     * @return 对应的Mate对象
     */
    public static Mate getMate(int id) {
        // There is no bounds check. mates is null until resetGame or loadRecord builds it.
        return mates[id];
    }

    // ==================== 队伍管理 ====================

    /**
     * 获取当前队伍的Mate数组
     *
     * @return Mate数组（按activeIds顺序）
     */
    public static Mate[] getParty() {
        // A new array is built on each call, so changing it does not alter the party, though the
        // Mate objects are shared.
        Mate[] party = new Mate[activeIds.length];
        for (int i = 0; i < party.length; i++) {
            int mateId = activeIds[i];
            party[i] = mates[mateId];
        }
        return party;
    }

    /**
     * 获取队伍成员ID数组
     *
     * @return byte数组
     */
    public static byte[] getActiveIds() {
        // Returns the live array. addPartyMember and removePartyMember replace it with a new
        // array, so a reference held across either call goes stale.
        return activeIds;
    }

    /**
     * 添加角色到队伍
     *
     * 如果角色已在队伍中，则不重复添加。
     * 添加后排序并通知当前场景。
     *
     * @param mateId 要添加角色的ID
     */
    public static void addPartyMember(int mateId) {
        // 检查角色是否已在队伍中
        for (int i = 0; i < activeIds.length; i++) {
            // A duplicate id returns early, without reordering or calling computePath.
            if (activeIds[i] == mateId) {
                return;
            }
        }

        // 创建新数组（扩容）
        byte[] newActiveIds = new byte[activeIds.length + 1];
        System.arraycopy(activeIds, 0, newActiveIds, 0, activeIds.length);
        // The new id goes last before sortBytes reorders the array. For example, {0, 3} plus 1
        // becomes {0, 3, 1} before sorting.
        newActiveIds[newActiveIds.length - 1] = (byte) mateId;
        activeIds = newActiveIds;

        // 排序
        activeIds = TextUtil.sortBytes(activeIds);

        // currentScene must be non-null here, so this is only valid while a level is loaded.
        currentScene.computePath();
    }

    /**
     * 从队伍移除角色
     *
     * 在队伍中找到指定ID的角色并移除，更新成员ID数组。
     *
     * @param mateId 要移除角色的ID
     */
    public static void removePartyMember(int mateId) {
        // 在队伍中查找角色
        int index = -1;
        // Only the first matching entry is removed. An id not in the party leaves both the array
        // and the scene untouched.
        for (int i = 0; i < activeIds.length; i++) {
            if (activeIds[i] == mateId) {
                index = i;
                break;
            }
        }

        // 找到后移除
        if (index != -1) {
            // Removing the last member gives an empty array, and getParty then returns an empty
            // party.
            byte[] newActiveIds = new byte[activeIds.length - 1];
            int writeIdx = 0;
            for (int i = 0; i < activeIds.length; i++) {
                if (i != index) {
                    newActiveIds[writeIdx++] = activeIds[i];
                }
            }
            activeIds = newActiveIds;

            currentScene.computePath();
        }
    }

    /**
     * 不声明受检异常地重新抛出任意异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that declares none. The
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
