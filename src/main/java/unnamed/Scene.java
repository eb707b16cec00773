/*
 * Runs one level of a game, identified by an index: loadLevel reads the tile map, the sprites the
 * map asks for and this level's actors from resource files, builds a scaled minimap image and
 * marks tiles under barrier actors as blocked. After loading, runFrame and render move the camera
 * toward a focus actor, chain the party actors so they follow one another, let actors think, and
 * drain a queue of integer command arrays into handleCommand. Drawing goes map first, then actors
 * sorted by layer and foot position, then weather particles, overlay particles, the label and
 * letterbox bars. loadLevel must run before any update or draw, because the actor, sprite and
 * minimap fields are created there. Subclasses supply command handling, per-frame start work,
 * extra painting and resource loading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Scene {
    /**
     * One 16-bit flag word per scene index, static so it is shared by every Scene and kept across
     * level loads; saveFlags and loadFlags write and read all 100 words.
     */
    private static short[] flags = new short[100];
    private int index;

    public TileMap tileMap;

    public int pixelWidth;
    public int pixelHeight;

    private int screenWidth;
    private int screenHeight;
    private int minCamX;
    private int minCamY;
    private int maxCamX;
    private int maxCamY;

    public int camX;
    public int camY;
    public int targetX;
    public int targetY;
    /**
     * Pixels the camera moves per axis in one updateCamera call.
     */
    public int scrollSpeed = 8;
    public boolean scrolling;
    /**
     * Actor the camera centres on; updateCamera(true) reads it, so it must be set before runFrame
     * or render.
     */
    public static Actor focusActor;
    /**
     * When true, the next updateCamera jumps straight to the target instead of scrolling;
     * loadLevel sets it so a new level opens without a pan.
     */
    public boolean needsSnap;
    private Actor selectedActor;

    /**
     * Party actors indexed by the ids from Game.getActiveIds; ids must be below 5.
     */
    public Actor[] actorSlots = new Actor[5];

    /**
     * Horizontal camera offsets used while shaking, picked by frame count parity: even frames
     * shift +3, odd frames shift -3.
     */
    private static int[] shakeOffsets = new int[] {
        (0 + 3), (0 - 3)};

    /**
     * One of the constants below; drawCulled, drawMap, drawActors and drawWeather each branch on
     * it.
     */
    private int mode = SCROLLING;

    public static final int SCROLLING = 0;
    public static final int SCROLLING_BG = 1;
    public static final int FIXED = 2;
    public static final int SHAKING = 3;
    public static final int BLANK = 4;
    public static final int RAIN = 5;
    public static final int SNOW = 6;

    private static int[] labelColors = {0xffffff, 0x000000};

    private boolean snowStarted = false;
    private boolean rainStarted = false;

    private int windDir;

    /**
     * Particle state shared by rain, snow and leaves, allocated once with 150 slots by
     * initParticles; rain uses the first 25 slots and leaves the first 10.
     */
    private short[] particleX;
    private short[] particleY;
    private byte[] particleSpeed;
    private byte[] particleDx;
    private byte[] particleKind;

    private boolean leavesStarted = false;
    private Actor leafSprite;
    private Actor shadowSprite;

    /**
     * Height in pixels of the black bars at the top and bottom of the screen, grown by scrollIn
     * and shrunk by scrollOut.
     */
    private int letterboxHeight = 0;

    /**
     * Screen position and size of the minimap, set in loadLevel from the screen size and the map's
     * aspect ratio.
     */
    private int mapOriginX;
    private int mapOriginY;
    private int viewW;
    private int viewH;
    private Image2 minimap;
    private Image2 signIcon;
    private Actor[] mapMarkers;

    private boolean showMinimap = true;

    /**
     * Pending commands as int arrays whose first element is the opcode; drained by
     * processCommands.
     */
    private ObjectList commandQueue = new ObjectList();

    public Object[] objectPool = new Object[5];

    /**
     * Pairs of (dx, dy) for the four orthogonal neighbours, read two at a time when colouring
     * minimap pixels.
     */
    private static int[] neighborOffsets = new int[] {
        0, 1, 0, -1, 1, 0, -1, 0};

    private static final int FLOOR_COLOR = -662866853;


    private static final int GROUND_COLOR = -664700277;
    private static final int BORDER_COLOR = -10461610;
    private static final int EDGE_COLOR = -6182492;

    private Animation[] sprites;

    public int actorCount;

    private Actor[] actors;
    private int visibleCount;
    /**
     * Scratch array refilled by drawActors with the on-screen actors in draw order; sized to
     * actorCount so it can hold every actor.
     */
    private Actor[] visibleActors;

    public Scene(int index) {

        this.index = index;
        this.tileMap = new TileMap(index);
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Sets the given bit in this scene's word of the shared flags array, where isFlagSet and
     * saveFlags will see it.
     */
    public final void setFlag(int bit, boolean value) {
        flags[this.index] |= (1 << bit);
    }

    public final boolean isFlagSet(int bit) {
        // Reads the given bit of this scene's flag word; the scene index must be below 100, the length
        // of the flags array.
        if ((((flags[this.index] >> bit) & 1) == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Loads everything the scene needs to run; reads two resource streams in sequence and closes
     * each before opening the next.
     */
    public final void loadLevel() throws IOException {
        this.tileMap.load();
        this.pixelWidth = this.tileMap.cols * this.tileMap.tileWidth;
        this.pixelHeight = this.tileMap.rows * this.tileMap.tileHeight;

        // Camera limits keep a 3-pixel margin on each side. For a 40-column map of 16-pixel tiles
        // (640 pixels) on a 240-pixel screen, camX stays within 3 to 397.
        this.screenWidth = Input.screenWidth();
        this.screenHeight = Input.screenHeight();
        this.minCamX = 3;
        this.minCamY = 3;
        this.maxCamX = (this.pixelWidth - this.screenWidth)
                - this.minCamX;
        this.maxCamY = (this.pixelHeight - this.screenHeight)

                - this.minCamY;
        this.needsSnap = true;

        // sprite.dat holds a sprite count, then for each sprite a size followed by that many bytes
        // of data.
        DataInputStream in = XTools.openResource("/sprite.dat");

        int spriteCount = in.readUnsignedShort();
        this.sprites = new Animation[spriteCount];

        for (int i = 0; i < spriteCount; i++) {
            // Sprite i is loaded only if its bit is set in the tile map's 64-bit masks: spriteMaskLow
            // covers sprites 0 to 63, spriteMaskHigh covers 64 to 127. For example sprite 70 tests bit 6 of
            // spriteMaskHigh. Sprites past 127 would wrap the shift and test a low bit again.
            long mask = (i < 64) ? this.tileMap.spriteMaskLow
                    : this.tileMap.spriteMaskHigh;
            int bit = (i < 64) ? i : i - 64;
            // The size is read before the mask test so an unwanted sprite's bytes can be skipped
            // and the stream stays aligned with the next entry.
            short dataSize = in.readShort();
            if ((mask & (1L << bit)) != 0L) {
                this.sprites[i] = new Animation(i, in);
                continue;
            }
            in.skip(dataSize);
        }
        in.close();

        in = XTools.openResource("/scene.dat");

        // scene.dat starts with a table of offsets, one per scene, measured from the end of the
        // table; scene 0 begins right after it.
        int sceneCount = in.readUnsignedShort();
        int[] offsets = new int[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            offsets[i] = in.readInt();
        }

        // For index 2 this skips offsets[1] bytes, landing at the start of scene 2's actor block.
        if (this.index > 0) {
            in.skip(offsets[this.index - 1]);
        }

        this.actorCount = in.readUnsignedShort();
        this.actors = new Actor[this.actorCount];
        this.visibleActors = new Actor[this.actorCount];

        for (int i = 0; i < this.actorCount; i++) {
            Actor actor = new Actor();
            this.actors[i] = actor;
            actor.read(in, i);
            // Links the actor to the loaded sprite with its animId, then applies its stored action
            // so its first frame is ready before drawing.
            actor.animation = this.sprites[actor.animId];
            actor.setAction(actor.curAction, true);
        }
        in.close();

        // The minimap panel's long side is a quarter of 320 scaled to the screen height, e.g. 80
        // pixels on a 320-pixel-high screen, placed at the right edge.
        int panelW = (80 * Input.screenHeight()) / 320;
        int panelX = Input.screenWidth() - panelW;

        // The map's longer side fills the panel and the other side is scaled to keep the aspect
        // ratio; a 60×30 map in an 80-pixel panel gives an 80×40 minimap.
        if (this.tileMap.cols > this.tileMap.rows) {
            this.viewW = panelW;
            this.viewH = (this.viewW * this.tileMap.rows)
                    / this.tileMap.cols;
        } else {
            this.viewH = panelW;
            this.viewW = (this.viewH * this.tileMap.cols)
                    / this.tileMap.rows;
        }
        // Centres the minimap horizontally in the panel, then shifts it 3 pixels left.
        this.mapOriginX = panelX + ((panelW - this.viewW) >> 1)
                - (0 + 3);
        this.mapOriginY = 23;

        // Scales the tile index grid down to one entry per minimap pixel; entries of -1 leave the
        // pixel at 0 in the colour array.
        int[] resampled = TextUtil.resampleBitmap(this.tileMap.tileIndices, this.tileMap.cols,
                this.tileMap.rows, this.viewW, this.viewH);
        int[] colors = new int[resampled.length];

        for (int i = 0; i < resampled.length; i++) {
            if (resampled[i] != -1) {
                int x = i % this.viewW;
                int y = i / this.viewW;
                // Pixels on the outer one-pixel ring of the minimap get the border colour; inside
                // the ring, tile values 0, 1 and 2 pick a base colour.
                if (x != 0 && y != 0 && x != this.viewW - 1
                        && y != this.viewH - 1
                        || resampled[i] == -1) {
                    if (resampled[i] == 2) {
                        colors[i] = GROUND_COLOR;
                    } else if (resampled[i] == 0) {
                        colors[i] = FLOOR_COLOR;
                    } else if (resampled[i] == 1) {
                        colors[i] = GROUND_COLOR;
                    }

                    // A pixel next to a -1 cell becomes border coloured, and a value-1 pixel next
                    // to a value-0 pixel becomes edge coloured; the first matching neighbour wins.
                    for (int j = 0; j < neighborOffsets.length; j += 2) {
                        int nx = x + neighborOffsets[j];
                        int ny = y + neighborOffsets[j + 1];
                        if (nx >= 0 && ny >= 0 && nx < this.viewW && ny < this.viewH) {
                            int n = nx + ny * this.viewW;

                            if (resampled[n] == -1) {
                                colors[i] = BORDER_COLOR;
                                break;
                            } else if (resampled[n] == 0 && resampled[i] == 1) {
                                colors[i] = EDGE_COLOR;
                                break;
                            }
                        }
                    }
                } else {
                    colors[i] = BORDER_COLOR;
                }
            }
        }

        // Turns the colour array into the minimap image, viewW pixels wide.
        this.minimap = Image2.fromArgb(colors, this.viewW, this.viewH, true);

        // Two markers share one animation: marker 0 shows the selected actor's spot, and marker 1
        // is advanced every frame the minimap is drawn.
        this.mapMarkers = new Actor[2];
        this.mapMarkers[0] = new Actor("/k_map_sign");
        this.mapMarkers[0].setAction(3);

        this.mapMarkers[1] = new Actor(this.mapMarkers[0].animation);
        this.mapMarkers[1].setAction(2);

        this.signIcon = Image2.load("/i_99.png");

        // Tiles covered by barrier actors are marked as blocked.
        for (int i = 0; i < this.actors.length; i++) {
            Actor a = this.actors[i];
            if (a.barrier) {
                // The actor's active box is given as offsets from its position. With posX 100, box
                // offsets -8 and 8 and 16-pixel tiles, the box spans columns 5 to 6.
                int left = a.posX + a.activeBox0;
                int top = a.posY + a.activeBox1;
                int right = a.posX + a.activeBox2;
                int bottom = a.posY + a.activeBox3;

                int col1 = left / this.tileMap.tileWidth;
                int row1 = top / this.tileMap.tileHeight;
                int col2 = right / this.tileMap.tileWidth;
                int row2 = bottom / this.tileMap.tileHeight;

                // Cells outside the map
                // are skipped. This runs after the minimap is built, so blocked cells do not show
                // on it.
                for (int col = col1; col <= col2; col++) {
                    for (int row = row1; row <= row2; row++) {
                        if (col >= 0 && col < this.tileMap.cols && row >= 0 && row < this.tileMap.rows) {
                            this.tileMap.tileIndices[(row * this.tileMap.cols) + col] = -1;
                        }
                    }
                }
            }
        }
    }

    public final void clearSpriteCache() {
        if (Animation.images != null) {
            for (int i = 0; i < Animation.images.length; i++) {
                Animation.images[i] = null;
            }
        }
    }

    /**
     * Gives every loaded actor one think step, in list order.
     */
    private void updateActors() {
        for (int i = 0; i < this.actorCount; i++) {
            this.actors[i].think();
        }
    }

    /**
     * Builds the visible list by insertion sort, then draws it; advance also steps each visible
     * actor's animation frame.
     */
    private void drawActors(Graphics2 g, boolean advance) {
        this.visibleCount = 0;

        for (int i = 0; i < this.actorCount; i++) {
            Actor a;
            if ((a = this.actors[i]) != null &&
                a.enable && a.overlaps(this.camX, this.camY, this.screenWidth, this.screenHeight)) {
                int insertPos;


                // Finds the slot for actor a: after actors on lower layers, and before the first
                // actor on a higher layer or on the same layer whose bottom edge (posY +
                // activeBox3) is at or below a's. On equal bottom edges the later actor in the
                // list is placed first, so it is drawn underneath.
                for (insertPos = 0; insertPos < this.visibleCount; insertPos++) {
                    if (this.visibleActors[insertPos].viewLayer < a.viewLayer) {
                        continue;
                    }
                    if (this.visibleActors[insertPos].viewLayer > a.viewLayer ||
                        (this.visibleActors[insertPos].posY + this.visibleActors[insertPos].activeBox3) >= (a.posY + a.activeBox3)) {
                        break;
                    }
                }

                // Shifts the tail one slot right to open insertPos; visibleCount never exceeds
                // actorCount, so the array has room.
                for (int j = this.visibleCount; j > insertPos; j--) {
                    this.visibleActors[j] = this.visibleActors[j - 1];
                }

                this.visibleActors[insertPos] = a;
                this.visibleCount++;
            }
        }

        for (int i = 0; i < this.visibleCount; i++) {
            Actor a = this.visibleActors[i];
            // In fixed mode only the selected actor is drawn.
            if (this.mode != FIXED) {
                a.draw(g, this.camX, this.camY);
            } else if (a == this.selectedActor) {
                a.draw(g, this.camX, this.camY);
            }

            // Frames advance for visible actors even when fixed mode skips drawing them.
            if (advance) {
                a.advanceFrame();
            }
        }
    }

    /**
     * Returns a new {posX, posY} array; an out-of-range index reports an error through getActor
     * and yields actor 0's position.
     */
    public final int[] getActorPosition(int index) {
        int[] pos = new int[2];
        pos[0] = getActor(index).posX;
        pos[1] = getActor(index).posY;
        return pos;
    }

    public static void setFocus(Actor focus) {
        focusActor = focus;
    }

    /**
     * Moves the camera one step toward its target. With setTarget the target becomes the position
     * that centres focusActor on the screen.
     */
    public final void updateCamera(boolean setTarget) {
        if (setTarget) {
            targetX = focusActor.posX -
                    (Input.screenWidth() >> 1);
            targetY = focusActor.posY -

                    (Input.screenHeight() >> 1);
        }
        // The target is clamped into the camera limits, so the camera never scrolls past the map
        // margin.
        targetX = XTools.clamp(targetX, minCamX,
                maxCamX);
        targetY = XTools.clamp(targetY, minCamY,
                maxCamY);
        // Each axis moves by scrollSpeed and stops exactly on the target: with camX 100, target
        // 113 and speed 8, camX goes to 108, then 116, which is cut back to 113.
        if (camX < targetX) {
            camX += scrollSpeed;
            if (camX > targetX) {
                camX = targetX;
            }
        } else if (camX > targetX) {
            camX -= scrollSpeed;
            if (camX < targetX) {
                camX = targetX;
            }
        }
        if (camY < targetY) {
            camY += scrollSpeed;
            if (camY > targetY) {
                camY = targetY;
            }
        } else if (camY > targetY) {
            camY -= scrollSpeed;
            if (camY < targetY) {
                camY = targetY;
            }
        }
        // scrolling is cleared here once both axes have arrived.
        if (camX == targetX && camY == targetY) {
            scrolling = false;
        }
        // A pending snap overrides the step taken above and lands on the clamped target in one
        // call.
        if (needsSnap) {
            camX = targetX;
            camY = targetY;
            needsSnap = false;
        }
    }

    public final void setSelectedActor(Actor actor) {
        this.selectedActor = actor;
    }

    public final Actor getSelectedActor() {
        return this.selectedActor;
    }

    public final void setActor(Actor actor, int index) {
        this.actorSlots[index] = actor;
    }

    /**
     * Moves each party actor that has a leader; leaders come from computePath, so it must run
     * first for the chain to be current.
     */
    private void animateActors() {
        byte[] active = Game.getActiveIds();

        for (int i = 0; i < active.length; i++) {

            byte id = active[i];

            Actor actor;
            if ((actor = this.actorSlots[id]) != null &&
                    actor.leader != null) {
                actor.updateFollower();
            }
        }
    }


    /**
     * Rebuilds the follow chain for the party, ordered by Game.getActiveIds.
     */
    public final void computePath() {
        Actor prev = null;

        // Clears every slot's leader first, so actors no longer active stop following.
        for (int i = 0; i < this.actorSlots.length; i++)
            if (this.actorSlots[i] != null) {
                this.actorSlots[i].leader = null;
            }
        byte[] active = Game.getActiveIds();

        // The first active id leads, and each later non-null slot follows the last non-null one
        // before it. For active ids {2, 0, 4}, slot 0 follows slot 2 and slot 4 follows slot 0.
        // Chained actors are also made visible and enabled.
        for (int i = 0; i < active.length; i++) {

            byte id = active[i];

            Actor actor;
            if ((actor = this.actorSlots[id]) != null) {
                if (i == 0) {
                    this.actorSlots[id].leader = null;
                } else {
                    this.actorSlots[id].setLeader(prev);
                }
                prev = this.actorSlots[id];
                prev.visible = true;
                prev.enable = true;
            }
        }
    }

    /**
     * Zeroes every scene's flag word.
     */
    public static void clearFlags() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
    }

    /**
     * Writes the 100 flag words as shorts in index order, 200 bytes in all; loadFlags reads them
     * back in the same order.
     */
    public static void saveFlags(DataOutputStream out) throws IOException {
        for (int i = 0; i < flags.length; i++)
            out.writeShort(flags[i]);
    }

    public static void loadFlags(DataInputStream in) throws IOException {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readShort();
        }
    }

    /**
     * One logic step without drawing: camera, follow chain, actor thinking, following, then
     * commands. Returns true if any command drained this step had opcode 3.
     */
    public final boolean runFrame() {
        updateCamera(true);
        computePath();
        updateActors();
        animateActors();
        return processCommands();
    }

    /**
     * One drawn frame: camera step, subclass onStart, actor updates and scene drawing, then
     * letterbox, minimap or its icon, subclass painting, a frame wait and the command queue.
     * Unlike runFrame it does not call computePath, so leaders set by the last computePath stay in
     * force.
     */
    public final void render() {
        Graphics2 g = Game.getGraphics();

        updateCamera(true);
        onStart();
        updateActors();
        animateActors();
        drawCulled(g, true);

        // Covers the top and bottom letterboxHeight rows of the screen in black.
        if (this.letterboxHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, Input.screenWidth(), this.letterboxHeight);
            g.fillRect(0, Input.screenHeight() - this.letterboxHeight,
                    Input.screenWidth(), this.letterboxHeight);
        }

        // With the minimap hidden, the sign icon is drawn at the minimap's right edge, and tapping
        // it shows the minimap again; the tap box is the icon's size, ending at mapOriginX +
        // viewW.
        if (!this.showMinimap) {
            g.drawImage(this.signIcon,
                    this.mapOriginX + this.viewW,
                    this.mapOriginY, 24);

            if (Input.isTapped(
                    (this.mapOriginX + this.viewW)

                            - this.signIcon.getWidth(),
                    this.mapOriginY,
                    this.signIcon.getWidth(),
                    this.signIcon.getHeight())) {
                toggleMinimap();
            }
        } else if (this.minimap != null) {
            if (Input.screenWidth() == 176

                    && Game.currentLevel == 16) {
                g.drawImageFlipped(this.minimap, false, true,
                        this.mapOriginX,
                        this.mapOriginY, 20);
            } else {
                g.drawImage(this.minimap, this.mapOriginX,
                        this.mapOriginY, 20);
            }

            // Tapping the minimap hides it, so the next frame shows the sign icon instead.
            if (Input.isTapped(this.mapOriginX,
                    this.mapOriginY,
                    this.minimap.getWidth(),
                    this.minimap.getHeight())) {
                toggleMinimap();
            }

            // Scales the selected actor's map position into minimap pixels. At posX 320 on a
            // 640-pixel-wide map with an 80-pixel minimap, the marker sits 40 pixels right of the
            // origin. The minimap branch needs selectedActor to be set.
            int mapX = this.mapOriginX +
                    ((this.selectedActor.posX * this.viewW) / this.pixelWidth);
            int mapY = this.mapOriginY

                    + ((this.selectedActor.posY * this.viewH) / this.pixelHeight);
            this.mapMarkers[0].drawAt(g, mapX, mapY);


            // Visible, enabled actors with animId 13 are marked as 3×3 red squares centred on
            // their scaled position, if that position lies within the minimap.
            for (int i = 0; i < this.actorCount; i++) {
                Actor a;
                if ((a = getActor(i)).visible && a.enable && a.animId == 13) {
                    mapX = (a.posX * this.viewW) / this.pixelWidth;
                    mapY = (a.posY * this.viewH) / this.pixelHeight;
                    if (mapX >= 0 && mapY >= 0 && mapX <= this.viewW &&
                            mapY <= this.viewH) {
                        g.fillRect((mapX + this.mapOriginX) - 1,
                                (mapY + this.mapOriginY) - 1, 3, 3,
                                0xff0000);
                    }
                }
            }
            this.mapMarkers[1].advanceFrame();
        }
        paintScene(g, true);
        Game.waitFrame();
        processCommands();
    }

    public final void setMode(int value) {
        this.mode = value;
    }

    public final void draw(Graphics2 g) {
        drawCulled(g, true);
    }


    /**
     * Draws the scene, or just a black screen in blank mode. Everything after the map and actors
     * is drawn without the shake offset.
     */
    public final void drawCulled(Graphics2 g, boolean advance) {
        if (this.mode == BLANK) {
            g.clearScreen(0);
            return;
        }
        // The shake offset is added to camX only for the map and actors, then camX is restored, so
        // the camera's stored position is not moved by the shake.
        int savedCamX = this.camX;
        if (this.mode == SHAKING) {
            this.camX += shakeOffsets[Game
                    .getFrameCount() % shakeOffsets.length];
        }
        drawMap(g);
        drawActors(g, advance);
        if (this.mode == SHAKING) {
            this.camX = savedCamX;
        }
        drawWeather(g);
        // Per-level overlay chosen by the scene index: type 0 adds the snow particles, type 1 the
        // falling leaves.
        if (Constants.layerTypes[this.index] == 0) {
            drawSnow(g);
        } else if (Constants.layerTypes[this.index] == 1) {
            drawLeaves(g);
        }
        drawLabel(g);
    }

    /**
     * Runs the same steps as drawCulled.
     */
    public final void drawSorted(Graphics2 g, boolean advance) {
        if (this.mode == BLANK) {
            g.clearScreen(0);
            return;
        }
        int savedCamX = this.camX;
        if (this.mode == SHAKING) {
            this.camX += shakeOffsets[Game
                    .getFrameCount() % shakeOffsets.length];
        }
        drawMap(g);
        drawActors(g, advance);
        if (this.mode == SHAKING) {
            this.camX = savedCamX;
        }
        drawWeather(g);
        if (Constants.layerTypes[this.index] == 0) {
            drawSnow(g);
        } else if (Constants.layerTypes[this.index] == 1) {
            drawLeaves(g);
        }
        drawLabel(g);
    }

    /**
     * Scrolling-background and fixed modes clear the screen to black instead of drawing tiles.
     */
    private void drawMap(Graphics2 g) {
        if (this.mode == SCROLLING_BG ||
                this.mode == FIXED) {
            g.clearScreen(0);
        } else {
            this.tileMap.draw(g, this.camX, this.camY);
        }
    }

    /**
     * Draws the letterbox bars on every scene draw, including the scroll-in and scroll-out frames,
     * then the level's label near the top-right corner.
     */
    private void drawLabel(Graphics2 g) {
        g.fillRect(0, 0, Input.screenWidth(), this.letterboxHeight, 0); // the letterbox, also in script frames
        g.fillRect(0, Input.screenHeight() - this.letterboxHeight, Input.screenWidth(), this.letterboxHeight, 0);
        g.drawString(Constants.labels[this.index],
                Input.screenWidth() - 3,
                11,
                10, labelColors[0], labelColors[1]);
    }

    /**
     * Rain mode animates up to 25 slanted drops; snow mode also draws the snow particles.
     */
    private void drawWeather(Graphics2 g) {
        int limit = 25;
        if (this.mode == RAIN) {
            int mw = Input.screenWidth() + 12;
            int mh = Input.screenHeight() + 40;
            // The first rain frame only seeds drops above the screen and draws nothing; later
            // frames move and draw them.
            if (!this.rainStarted) {
                initParticles();
                for (int i = 0; i < limit; i++) {
                    this.particleX[i] = (short) XTools.randomInt(
                            -6, mw - 6);
                    this.particleY[i] = (short) XTools.randomInt(
                            -20 - mh, -20);
                    if (this.windDir == 0) {
                        this.particleDx[i] = 6;
                    } else {
                        this.particleDx[i] = -6;
                    }
                    this.particleSpeed[i] = (byte) (XTools
                            .randomInt(0, 5) + 15);
                    this.particleKind[i] = (byte) XTools.randomInt(0, 2);
                }
                this.rainStarted = true;
            } else {
                g.setColor(0xbbbbbb);
                for (int i = 0; i < limit; i++) {
                    this.particleX[i] = (short) (this.particleX[i] + this.particleDx[i]);
                    this.particleY[i] = (short) (this.particleY[i] + this.particleSpeed[i]);
                    // Wraps x into -6 up to mw - 6. With a 240-pixel screen (mw 252), x 250
                    // becomes (250 + 6 + 252) % 252 - 6 = -2.
                    this.particleX[i] = (short) ((this.particleX[i] + 6 + mw) % mw - 6);
                    // y is wrapped only after a drop has entered the band below -20, so drops
                    // seeded far above fall in before they start to wrap.
                    if (this.particleY[i] > -20) {
                        this.particleY[i] = (short) ((this.particleY[i] + 20 + mh) % mh - 20);
                    }
                    // Wind direction sets the slant. Kind 0 draws a short 3×9 streak and other
                    // kinds a long 6×19 one, mirrored to the left when windDir is not 0.
                    if (this.windDir == 0) {
                        if (this.particleKind[i] != 0) {
                            g.drawLine(
                                    this.particleX[i],
                                    this.particleY[i],
                                    this.particleX[i] + 6,
                                    this.particleY[i] + 19);
                        } else {
                            g.drawLine(
                                    this.particleX[i],
                                    this.particleY[i],
                                    this.particleX[i] + 3,
                                    this.particleY[i] + 9);
                        }
                    } else if (this.particleKind[i] != 0) {
                        g.drawLine(
                                this.particleX[i],
                                this.particleY[i],
                                this.particleX[i] - 6,
                                this.particleY[i] + 19);
                    } else {
                        g.drawLine(
                                this.particleX[i],
                                this.particleY[i],
                                this.particleX[i] - 3,
                                this.particleY[i] + 9);
                    }
                }
            }
        }
        if (this.mode == SNOW) {
            drawSnow(g);
        }
    }

    /**
     * Allocates the shared particle arrays and picks the wind direction once; later rain, snow and
     * leaf setups reuse both.
     */
    private void initParticles() {
        if (this.particleX == null) {
            this.particleX = new short[150];
            this.particleY = new short[150];
            this.particleSpeed = new byte[150];
            this.particleDx = new byte[150];
            this.particleKind = new byte[150];
            this.windDir = XTools.randomInt(0, 1);
        }
    }

    /**
     * Animates 150 snow particles across the whole screen; like rain, the first call only seeds
     * them.
     */
    private void drawSnow(Graphics2 g) {
        int mx = 0;
        int mw = Input.screenWidth() + 0;
        int my = 0;
        int mh = Input.screenHeight() + 0;
        if (!this.snowStarted) {
            initParticles();
            // Flakes start above the screen and drift sideways by 0 or 1 per frame toward the wind
            // side, falling at speed 1 or 2.
            for (int i = 0; i < 150; i++) {
                this.particleX[i] = (short) XTools.randomInt(mx,
                        (mw + mx));
                this.particleY[i] = (short) XTools.randomInt(my - mh, my);

                if (this.windDir == 0) {
                    this.particleDx[i] = (byte) XTools.randomInt(0, 1);
                } else {
                    this.particleDx[i] = (byte) XTools.randomInt(-1, 0);
                }

                this.particleSpeed[i] = (byte) (XTools.randomInt(0, 2) != 0 ? ((0 + 1) - (0 + 0))
                        : ((0 + 2) - (0 + 0)));
                this.particleKind[i] = (byte) XTools.randomInt((0 + 0) - (0 + 0),
                        (0 + 2) - (0 + 0));
            }
            this.snowStarted = true;
        } else {
            g.setColor(0xffffff);
            for (int i = 0; i < 150; i++) {
                this.particleX[i] = (short) (this.particleX[i] + this.particleDx[i]);

                this.particleY[i] = (short) (this.particleY[i] + this.particleSpeed[i]);

                // Wraps x into 0 up to the screen width for positions above -mw.
                this.particleX[i] = (short) ((this.particleX[i] + mw) % (mw - mx));

                // Once a flake is below the top edge, y is taken modulo the screen height, so a
                // flake at 321 on a 320-pixel screen reappears at 1.
                if (this.particleY[i] > my) {
                    this.particleY[i] = (short) ((this.particleY[i] + mh) % (mh - my));
                }
                // Kind 0 flakes are 2×2 squares and other kinds single pixels.
                if (this.particleKind[i] != 0) {
                    g.drawPixel(this.particleX[i],
                            this.particleY[i]);
                } else {
                    g.fillRect(this.particleX[i],
                            this.particleY[i], (0 + 2) - (0 + 0),
                            (0 + 2) - (0 + 0));
                }
            }
        }
    }

    /**
     * Animates 10 leaves with the same motion rules as snow, drawn with a leaf sprite; the first
     * call seeds positions and builds the sprites.
     */
    private void drawLeaves(Graphics2 g) {
        int mx = 0;
        int mw = Input.screenWidth() + 0;
        int my = 0;
        int mh = Input.screenHeight() + 0;
        if (!this.leavesStarted) {
            initParticles();
            for (int i = 0; i < 10; i++) {
                this.particleX[i] = (short) XTools
                        .randomInt(mx, mw + mx);
                this.particleY[i] = (short) XTools.randomInt(my - mh, my);
                if (this.windDir == 0) {
                    this.particleDx[i] = (byte) XTools.randomInt(0, 1);
                } else {
                    this.particleDx[i] = (byte) XTools.randomInt(-1, 0);
                }
                this.particleSpeed[i] = (byte) (XTools.randomInt(0, 2) != 0 ? ((0 + 1) - (0 + 0))
                        : ((0 + 2) - (0 + 0)));

                this.particleKind[i] = (byte) XTools.randomInt((0 + 0) - (0 + 0),
                        (0 + 2) - (0 + 0));
            }

            this.leavesStarted = true;

            this.leafSprite = null;
            this.shadowSprite = null;

            this.leafSprite = new Actor(new Animation("/yezi", 0,
                    true));
            this.shadowSprite = new Actor();
            this.shadowSprite.setAnimData(this.leafSprite.animation);

            // Picks one of two action pairs at random for the leaf and its shadow sprite.
            if (XTools.randomInt((0 + 0) - (0 + 0), (0 + 1) - (0 + 0)) == (0 + 1) - (0 + 0)) {
                this.leafSprite.setAction(1);
                this.shadowSprite.setAction(0);
            } else {
                this.leafSprite.setAction(3);
                this.shadowSprite.setAction(2);
            }
        } else {
            g.setColor(0xffffff);
            for (int i = 0; i < 10; i++) {
                this.particleX[i] = (short) (this.particleX[i] + this.particleDx[i]);

                this.particleY[i] = (short) (this.particleY[i] + this.particleSpeed[i]);

                this.particleX[i] = (short) ((this.particleX[i] + mw) % (mw - mx));

                if (this.particleY[i] > my) {
                    this.particleY[i] = (short) ((this.particleY[i] + mh) % (mh - my));
                }
                // Passes the negated particle position where drawActors passes the camera
                // position.
                this.leafSprite.draw(g, -this.particleX[i],
                        -this.particleY[i]);
            }
            this.leafSprite.advanceFrame();
            this.shadowSprite.advanceFrame();
        }
    }

    /**
     * Blocks until the letterbox bars reach a sixth of the screen width, growing 2 pixels per
     * frame and drawing without advancing actor frames. A 240-pixel-wide screen gives 40-pixel
     * bars after 20 frames.
     */
    public final void scrollIn() {
        this.letterboxHeight = 0;
        while (this.letterboxHeight < Input.screenWidth() / 6) {
            Graphics2 g = Game.getGraphics();

            this.letterboxHeight += 2;
            if (this.letterboxHeight > Input.screenWidth() / 6) {
                this.letterboxHeight = Input.screenWidth() / 6;
            }
            drawCulled(g, false);
            Game.waitFrame();
        }
    }

    /**
     * Shrinks the letterbox by 2 pixels per frame until it reaches 0, drawing each frame; it
     * returns at once if the bars are already gone.
     */
    public final void scrollOut() {
        while (this.letterboxHeight > 0) {
            Graphics2 g = Game.getGraphics();

            this.letterboxHeight -= 2;
            if (this.letterboxHeight < 0) {
                this.letterboxHeight = 0;
            }
            drawCulled(g, false);
            Game.waitFrame();
        }
    }

    public final void toggleMinimap() {
        this.showMinimap = !this.showMinimap;
    }

    /**
     * Out-of-range ids report an error through XTools.showError and fall back to actor 0 instead
     * of throwing.
     */
    public final Actor getActor(int id) {
        if (id < 0 || id >= this.actors.length) {
            XTools.showError("actor not found. id = " + id, new IllegalArgumentException());
            return this.actors[0];
        }
        return this.actors[id];
    }

    /**
     * Disables every actor whose animId is 9, removing it from drawing; showKind turns them back
     * on.
     */
    public final void hideKind(int kind) {
        int animId = 9;
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].animId == animId) {
                this.actors[i].enable = false;
            }
        }
    }

    public final void showKind(int kind) {
        int animId = 9;
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].animId == animId) {
                this.actors[i].enable = true;
            }
        }
    }

    /**
     * Queues a command made of the opcode alone.
     */
    public final void enqueueCommand(int op) {

        int[] c = {op};
        this.commandQueue.append(c);
    }

    /**
     * Queues {3, param}; opcode 3 makes processCommands and runFrame return true.
     */
    public final void enqueueCommandWith(int op, int param) {

        int[] c = {3, param};
        this.commandQueue.append(c);
    }

    /**
     * Queues opcode 2 followed by a copy of args.
     */
    public final void enqueueCommandArray(int op, int[] args) {

        int[] c = new int[args.length + 1];
        c[0] = 2;
        System.arraycopy(args, 0, c, 1, args.length);
        this.commandQueue.append(c);
    }

    /**
     * Drains the queue into handleCommand and reports whether an opcode-3 command was among those
     * drained.
     */
    private boolean processCommands() {
        boolean finished = false;
        // The queue is checked again after each command, so commands that handleCommand queues are
        // handled in the same call.
        while (!this.commandQueue.isEmpty()) {
            int[] cmd = (int[]) this.commandQueue.pop();
            if (cmd[0] == 3) {
                finished = true;
            }
            handleCommand(cmd);
        }
        return finished;
    }

    /**
     * Receives each command array drained by processCommands; element 0 is its opcode.
     */
    public abstract void handleCommand(int[] c);

    public abstract void handleEvent(int eventId, short[] args);

    /**
     * Called by render every frame, after the camera step and before actors are updated.
     */
    protected abstract void onStart();

    /**
     * Called by render after the minimap and before the frame wait, with advance set to true.
     */
    public abstract void paintScene(Graphics2 g, boolean advance);

    public abstract Object loadResource(String path);

    public final void clearPool() {
        for (int i = 0; i < this.objectPool.length; i++) {
            this.objectPool[i] = null;
        }
    }
}
