/*
 * Holds one map entity: its sprite animation state, position, velocity, collision box and
 * kind-specific behaviour, all selected by animId. read() fills an actor from a binary record,
 * picks its draw layer and, for some kinds, registers it with the scene or with the static
 * popupActor and attachedActor slots. Each tick think() runs the behaviour: key-driven walking and
 * tile collision for the selected actor, proximity popups and commands, level exits, chests,
 * switch-driven states, patrolling and chasing enemies, and route riding. setAction() and
 * advanceFrame() step through animation.frameSeqs, where each entry packs a frame index in its low
 * 10 bits and a tick count above them. An actor with a leader replays the leader's state two
 * samples late through updateFollower().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Actor
{
    /**
     * Set from the id passed to read(); in this class it only appears in error messages and
     * toString().
     */
    public int actorId;
    
    public Animation animation;
    /**
     * Kind code from the record, chosen by read() and think(); kinds 19 to 40 always become
     * barriers, and every kind above 18 gets the popup and talk handling.
     */
    public int animId;
    
    /**
     * Passed to the animation when drawing and used to mirror the sprite bounds in overlaps().
     */
    public boolean flipX;
    private boolean flipY;
    public boolean enable; // 是否有效
    public boolean barrier; // 是否是阻挡
    public boolean visible = true; // 是否可见
    
    /**
     * The trailing shorts of the record; their meaning depends on the kind, for example a flag id,
     * an item type and an amount for kind 18. Any behaviour that reads parameters[n] needs a
     * record with at least n+1 of them.
     */
    private short[] parameters = new short[0];
    
    /**
     * Anchor point in scene pixels; activeBox and viewBox values are offsets from this point.
     */
    public int posX;
    public int posY;
    /**
     * Position before the latest step, saved by move(), updateMovement() and stepTowardDest().
     */
    public int prePosX;
    public int prePosY;
    public int viewLayer; // 显示的Scene 1(上) 2(中上) 3(中下) 4(下)
    
    /**
     * Speed magnitude; think(), walkTo() and initPatrol() copy it into vX and vY with a sign.
     */
    public int vel;
    /** velocityX */
    public int vX;
    /** velocityY */
    public int vY;
    
    /**
     * Collision rectangle as offsets from posX/posY: left, top, right, bottom. read() makes them
     * relative, so a box from 100 to 116 with posX 108 becomes -8 and 8.
     */
    public int activeBox0;
    public int activeBox1;
    public int activeBox2;
    public int activeBox3;
    
    /**
     * Set with destX/destY by walkTo() and stepTowardDest(); updateMovement() clears it and resets
     * both targets to -1.
     */
    public boolean isMoving = false;
    public int destX = -1; // 目的地横坐标
    public int destY = -1; // 目的地纵坐标
    
    /**
     * Index into animation.frameSeqs; -1 until an action is set.
     */
    public int curAction = -1;
    /** current index of action */
    private int curAFrame;
    /**
     * Decoded frame index (low 10 bits of the current entry) that draw() passes to the animation.
     */
    public int curFrame;
    private int curFrameTime;
    /**
     * At the end of a sequence, true loops back to its first entry and false holds the last one;
     * actionOver is set in both cases and only setAction() clears it.
     */
    public boolean actionCycle = true;
    public boolean actionOver;

    /**
     * Shared by all actors; think() moves and enables it above any kind-above-18 actor the
     * selected actor touches.
     */
    private static Actor popupActor;
    /**
     * Last kind-16 actor read; think() only checks that it is non-null before attaching kind 16 to
     * the selected actor.
     */
    private static Actor attachedActor;
    /**
     * A non-null leader makes this actor a follower: think() skips it and updateFollower() drives
     * it.
     */
    public Actor leader;
    
    /**
     * Two-slot ring of leader samples, each holding x, y, viewLayer, action % 8 and a 1/0 cycle
     * flag; with two slots the follower lags two samples.
     */
    private int[][] history;
    private int histWriteIndex;
    private int histReadIndex;
    private int histCount;
    
    /**
     * Added to the y coordinate only by draw(g, offsetX, offsetY) and by kind 16's attachment;
     * kind 9 sets it on the selected actor.
     */
    public byte yOffset = 0;
    /**
     * Private and never written in this class, so the selected actor always reads input unless
     * other code in the class changes it.
     */
    private static boolean aiEnabled = true;
    /**
     * -1 means no route is running; while kind 7 rides a route it counts the waypoints left, and
     * actionFrame is the index of the current waypoint.
     */
    private byte actionTimer = -1;
    private byte actionFrame = 0;
    /**
     * 0 up, 1 down, 2 left, 3 right, as set by think() for the selected actor and by
     * stepTowardDest(); kind 16 reads the selected actor's value.
     */
    private byte direction = 0;
    /**
     * Ticks a hidden kind-5 actor has waited; at 400 it becomes visible again.
     */
    private int timerToReborn = 0;
    /**
     * Patrol span set by initPatrol(); a sleeping kind-5 actor is clamped into it each tick.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    
    /**
     * isDirX picks the patrol axis; isWake is true while a kind-5 actor is chasing the selected
     * actor.
     */
    private boolean isDirX = true;
    private boolean isWake = true;
    /**
     * Detection rectangle offsets for kind 5; read() replaces these defaults with a 64x64 box, and
     * waking or sleeping rescales them.
     */
    private int viewBox0 = 0;
    private int viewBox1 = 1;
    private int viewBox2 = 2;
    private int viewBox3 = 3;
    
    /** physicalLayer */
    private int phyLayer = 0;


    // ========== 构造方法 ==========
    public Actor() { }

    /**
     * Wraps an already loaded animation; position, kind and action stay at their defaults until
     * set.
     */
    public Actor(Animation animation)
    {
        this.animation = animation;
    }

    public Actor(String path)
    {
        // Loads the animation from the given path; curAction stays -1 until setAction() or read()
        // sets it.
        this.animation = new Animation(path, 0, true);
    }

    // ========== 核心逻辑 ==========

    public final void read(DataInputStream dis, int id) throws IOException
    {
        // Record layout: a short byte count, then animId, action, flags, one pad byte, x, y and
        // four absolute box coordinates (16 bytes), then shorts for parameters. A count of 22
        // gives (22 - 16) / 2 = 3 parameters.
        actorId = id;
        int size = dis.readShort();
        int parameterCount = (size - 16) / 2;
        animId = dis.readUnsignedByte();
        curAction = dis.readUnsignedByte();
        // Flag bits: 1 flipX, 2 flipY, 4 barrier, 8 enable.
        int flags = dis.readUnsignedByte();
        flipX = (flags & 1) != 0;
        flipY = (flags & 2) != 0;
        barrier = (flags & 4) != 0;
        enable = (flags & 8) != 0;
        dis.skipBytes(1);
        posX = dis.readShort();
        posY = dis.readShort();
        // Box corners are stored relative to the position, so later moves carry the box with them.
        activeBox0 = dis.readShort() - posX;
        activeBox1 = dis.readShort() - posY;
        activeBox2 = dis.readShort() - posX;
        activeBox3 = dis.readShort() - posY;
        if (parameterCount != 0) {
            this.parameters = new short[parameterCount];
            for (int i = 0; i < this.parameters.length; i++) this.parameters[i] = dis.readShort();
        }
        // 系统设置
        viewLayer = 2;
        // Layer 2 is the default; the switch overrides it per kind and adds kind-specific setup.
        switch (animId) {
        case 14:
        case 15:
            viewLayer = 3;
            break;
        case 13:
            viewLayer = 1;
            break;
        case 18: // 箱子
            viewLayer = 1;
            // The opened state is read back from the scene flag that think() sets when the chest
            // is opened, so an emptied chest stays open after a reload.
            if (Game.getScene().isFlagSet(parameters[0])) curAction = 1;
            else curAction = 0;
            break;
        case 17:
            viewLayer = 3;
            break;
        // Only one kind-6 actor is kept in popupActor; a later one replaces an earlier one, and
        // think() uses it as the shared popup for actors above kind 18.
        case 6:
            viewLayer = 4;
            popupActor = this;
            enable = false;
            break;
        case 16:
            attachedActor = this;
            viewLayer = 3;
            break;
        case 0:
        case 1:
        case 2:
        case 3:
            // Kinds 0 to 3 go into scene slots 0, 2, 1 and 3 in turn; kind 0 also becomes the
            // selected actor and the camera focus.
            switch (animId) {
            case 0:
                Game.getScene().setSelectedActor(this);
                Scene.setFocus(this);
                Game.getScene().setActor(this, 0);
                break;
            case 1:
                Game.getScene().setActor(this, 2);
                break;
            case 2:
                Game.getScene().setActor(this, 1);
                break;
            case 3:
                Game.getScene().setActor(this, 3);
            	// Case 5 falls through into default, so it ends with only the patrol setup above.
            	default:
                break;
            }
            // All four playable kinds get speed 8 and a fixed 14x11 box that replaces the box from
            // the record.
            vel = 8;
            activeBox0 = -7;
            activeBox1 = -6;
            activeBox2 = 7;
            activeBox3 = 5;
            vX = 0;
            vY = 0;
            break;
        case 5:
            // vel must be set before initPatrol(), which copies it into the patrol velocity; the
            // actor starts asleep with a 64x64 detection box.
            vel = 2;
            initPatrol();
            isWake = false;
            viewBox0 = -32;
            viewBox1 = -32;
            viewBox2 = 32;
            viewBox3 = 32;
        	default:
            break;
        }
        // Runs after the switch, so kinds 19 to 40 block no matter what flag bit 4 held.
        if (animId > 18 && animId < 41) this.barrier = true;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void setAnimData(Animation anim)
    {
        this.animation = anim;
    }

    public final Animation getAnimation()
    {
        return this.animation;
    }

    /**
     * Places the follower on the leader with the leader's action and layer, and empties the
     * history so the next two updateFollower() calls only record.
     */
    public final void setLeader(Actor leader)
    {
        this.leader = leader;
        history = new int[2][5];
        posX = leader.posX;
        posY = leader.posY;
        actionCycle = leader.actionCycle;
        viewLayer = leader.viewLayer;
        int action = leader.curAction;
        setAction(action, false);
        histWriteIndex = 0;
        histCount = 0;
        histReadIndex = 0;
    }

    public final void updateFollower()
    {
        // A hidden follower is shown again and snapped back onto its leader before sampling
        // resumes.
        if (!visible) {
            visible = true;
            setLeader(this.leader);
            int leaderAction = this.leader.curAction % 8;
            setAction(leaderAction, false);
        }
        // The first two calls only fill the ring; after that each call plays one sample and
        // records one, keeping a two-sample delay.
        if (histCount < 2) {
            history[histWriteIndex][0] = this.leader.posX;
            history[histWriteIndex][1] = this.leader.posY;
            history[histWriteIndex][2] = this.leader.viewLayer;
            history[histWriteIndex][3] = this.leader.curAction % 8;
            history[histWriteIndex][4] = this.leader.actionCycle? 1 : 0;
            histWriteIndex = (1 + histWriteIndex) % 2;
            histCount++;
            return;
        }
        vX = this.leader.vX;
        vY = this.leader.vY;
        // While the leader stands still the follower idles and the ring is not advanced, so the
        // same gap is kept when the leader starts again.
        if (vX == 0 && this.leader.vY == 0) {
            restartAction();
            return;
        }
        // The oldest slot is read before it is overwritten; both indices then advance together, so
        // read and write stay on the same slot.
        posX = history[histReadIndex][0];
        posY = history[histReadIndex][1];
        viewLayer = history[histReadIndex][2];
        actionCycle = history[histReadIndex][4] == 1;
        int delayedAction = history[histReadIndex][3];
        setAction(delayedAction, false);
        history[histWriteIndex][0] = this.leader.posX;
        history[histWriteIndex][1] = this.leader.posY;
        history[histWriteIndex][2] = this.leader.viewLayer;
        history[histWriteIndex][3] = this.leader.curAction % 8;
        history[histWriteIndex][4] = this.leader.actionCycle? 1 : 0;
        histWriteIndex = (1 + histWriteIndex) % 2;
        histReadIndex = (1 + histReadIndex) % 2;
    }

    public final void setAction(int action)
    {
        setAction(action, false);
    }

    public final void setAction(int action, boolean reset)
    {
        // Calling with the current action and reset false changes nothing, so per-tick calls do
        // not restart the animation.
        if (!reset && curAction == action) return;
        if (action < 0) XTools.showError("[error] actionID < 0.", new IllegalArgumentException());
        curAction = action;
        curAFrame = 0;
        // On a missing or empty sequence it reports and returns after curAction and curAFrame are
        // already changed, leaving curFrame and the timers as they were.
        if (curAction < 0 || curAction >= animation.frameSeqs.length) {
            XTools.showError("Actor.setAction() error. action not found." + " actorId=" + this.actorId + " action=" + curAction, new IllegalArgumentException());
            return;
        }
        if (animation.frameSeqs[curAction].length <= 0) {
            XTools.showError("Actor当前动作为空帧. actorId=" + this.actorId + " action=" + curAction, new IllegalArgumentException());
            return;
        }
        // Low 10 bits are the frame index: entry 0x0C05 gives frame 5, and its upper bits give
        // 0x0C05 >> 10 = 3 ticks.
        this.curFrame = animation.frameSeqs[curAction][0] & 0x3FF;
        curFrameTime = 0;
        actionOver = false;
    }
    
    public final boolean isActionOver()
    {
        return actionOver;
    }

    public final void advanceFrame()
    {
        if (curAction >= animation.frameSeqs.length) return;
        // Keeps the index valid if the sequence is shorter than the index left over from earlier.
        if (curAFrame >= animation.frameSeqs[curAction].length) curAFrame = animation.frameSeqs[curAction].length - 1;
        curFrameTime++;
        // The entry's tick count is bits 10 to 15; a count of 3 returns on the first two calls and
        // advances on the third, while 0 and 1 both advance on every call.
        if (curFrameTime < (animation.frameSeqs[curAction][curAFrame] & 0xffff) >> 10) return;
        curAFrame++;
        if (curAFrame >= animation.frameSeqs[curAction].length) {
            actionOver = true;
            if (actionCycle) {
                curAFrame = 0;
            } else {
                curAFrame = animation.frameSeqs[curAction].length - 1;
            }
        }
        curFrame = animation.frameSeqs[curAction][curAFrame] & 0x3FF;
        curFrameTime = 0;
    }

    public final void draw(Graphics2 g, int offsetX, int offsetY)
    {
        // Offsets are subtracted as the camera origin; this is the only draw that adds yOffset.
        if (visible) animation.draw(g, posX - offsetX, posY - offsetY + yOffset, flipX, flipY, curFrame);
    }

    public final void draw(Graphics2 g, int offsetX, int offsetY, boolean flipOverride)
    {
        // flipOverride replaces flipX for this draw only; yOffset is not applied.
        if (visible) animation.draw(g, posX - offsetX, posY - offsetY, flipOverride, flipY, curFrame);
    }

    public final void drawAt(Graphics2 g, int x, int y)
    {
        // Draws at absolute coordinates, ignoring the actor's position and yOffset.
        if (visible) animation.draw(g, x, y, flipX, flipY, curFrame);
    }

    // 按速度移动；选中的角色限制在场景范围内
    public void move()
    {
        // The physical layer is sampled from the tile under the anchor before moving; the clamp
        // makes positions off the map use the nearest edge tile.
        Scene scene = Game.getScene();
        if (this == scene.getSelectedActor() || this.animId == 5) {
            int tileX = posX / scene.tileMap.tileWidth;
            int tileY = posY / scene.tileMap.tileHeight;
            tileX = XTools.clamp(tileX, 0, scene.tileMap.cols - 1);
            tileY = XTools.clamp(tileY, 0, scene.tileMap.rows - 1);
            phyLayer = scene.tileMap.tileIndices[tileY * scene.tileMap.cols + tileX];
        }
        prePosX = posX;
        prePosY = posY;
        posX += vX;
        posY += vY;
        // Keeps the collision box inside the scene: with activeBox0 -7 the left clamp is posX >=
        // 7, which puts the box's left edge at 0 or more.
        if (this == scene.getSelectedActor()) {
            posX = XTools.clamp(posX, 0 - activeBox0, scene.pixelWidth - activeBox2);
            posY = XTools.clamp(posY, 0 - activeBox1, scene.pixelHeight - activeBox3);
        }
    }

    public final void updateMovement(boolean reserved)
    {
        prePosX = posX;
        prePosY = posY;
        // Stops once the moving axis is within vel of its target, without snapping: with vel 8,
        // posX 95 and destX 100 it stops at 95. && binds tighter than ||.
        if (vX != 0 && Math.abs(posX - destX) <= vel || vY != 0 && Math.abs(posY - destY) <= vel) {
            isMoving = false;
            vX = 0;
            vY = 0;
            destX = -1;
            destY = -1;
        }
    }

    /**
     * Only sets the target and velocity along one axis; the actual stepping and the arrival check
     * happen in stepTowardDest() or updateMovement().
     */
    public final void walkTo(int coord, int speed, int facing, boolean reserved)
    {
        enable = true;
        isMoving = true;
        actionCycle = true;
        vel = speed;
        switch (facing) {
        case 0:
            destY = coord;
            destX = posX;
            vY = -speed;
            vX = 0;
            break;
        case 1:
            destY = coord;
            destX = posX;
            vY = speed;
            vX = 0;
            break;
        case 2:
            destX = coord;
            destY = posY;
            vX = -speed;
            vY = 0;
            break;
        case 3:
            destX = coord;
            destY = posY;
            vX = speed;
            vY = 0;
            break;
        }
        // Facing 0 and 1 swap to actions 1 and 0, and +4 picks the walking sequence when it
        // exists: facing 0 on an eight-action animation gives action 5, the same as key-driven
        // walking up.
        int action = facing;
        if (facing == 0) action = 1;
        else if (facing == 1) action = 0;
        if (action + 4 < animation.frameSeqs.length) this.setAction(action + 4, false);
        else if (action < animation.frameSeqs.length) this.setAction(action, false);
        else this.setAction(0, false);
    }

    public final void think()
    {
        // Disabled actors and followers get no behaviour here.
        if (!enable || leader != null) return; // 跟随者不AI
        if (this == Game.getScene().getSelectedActor()) {
            if (!aiEnabled) return;
            vX = 0;
            vY = 0;
            // Keys are checked in the order 1, 2, 8, 4 and only the first one down counts, so
            // movement is never diagonal; each key sets its walk action 5, 4, 6 or 7 and a
            // direction.
            if (!Input.pressed(1) && !Input.held(1)) {
                if (!Input.pressed(2) && !Input.held(2)) {
                    if (!Input.pressed(8) && !Input.held(8)) {
                        if (!Input.pressed(4) && !Input.held(4)) restartAction(); // 停止
                        else {
                            vY = 0;
                            vX = vel;
                            actionCycle = true;
                            setAction(7, false);
                            direction = 3; // right
                        }
                    } else {
                        vY = 0;
                        vX = -vel;
                        actionCycle = true;
                        setAction(6, false);
                        direction = 2; // left
                    }
                } else {
                    vX = 0;
                    vY = vel;
                    actionCycle = true;
                    setAction(4, false);
                    direction = 1; // down
                }
            } else {
                vX = 0;
                vY = -vel;
                actionCycle = true;
                setAction(5, false);
                direction = 0; // up
            }
            // With Game.showAll the idle action is forced but the velocity is kept, so the actor
            // still moves.
            if (Game.showAll) restartAction();
            if (vX != 0 || vY != 0) {
                move();
                // Bounce is on for the selected actor, so tile hits can also slide it along the
                // wall.
                resolveTileCollision(true);
            }
            return;
        }
        // Kinds above 18 only react while their box overlaps the selected actor on the same view
        // layer.
        if (animId > 18) {
            if (!collides(this, Game.getScene().getSelectedActor(), true)) return;
            int popupAction = 8;
            // This reads popupActor with no null check, so a scene with these actors needs a
            // kind-6 actor loaded first.
            if (!popupActor.enable) {
                // The popup is placed 30 pixels above this actor and restarted only when it is
                // disabled, so it is not restarted on every tick of contact.
                popupActor.setAction(popupAction, true);
                popupActor.enable = true;
                popupActor.actionCycle = true;
                popupActor.posX = posX;
                popupActor.posY = posY - 30;
            }
            // Key 256 queues command 3 with parameters[0].
            if (Input.pressed(256)) {
                short talkId = parameters[0];
                Game.getScene().enqueueCommandWith(3, talkId);
            }
            return;
        }
        switch (animId) {
        case 13:
            // Layers are ignored here; touching at all calls Game.enterLevel() with the first
            // three parameters.
            if (!collides(this, Game.getScene().getSelectedActor(), false)) return;
            Game.enterLevel(parameters[0], parameters[1], parameters[2]);
            break;
        case 4:
            // No key is needed: while touching in action 0 and with Settings.vars[parameters[1]]
            // equal to parameters[2], the command is queued on every tick.
            if (collides(this, Game.getScene().getSelectedActor(), false) && curAction == 0) {
                short talkId = parameters[0];
                short varIndex = parameters[1];
                short expected = parameters[2];
                if (Settings.vars[varIndex] == expected) Game.getScene().enqueueCommandWith(3, talkId);
            }
            break;
        case 18:
            if (collides(this, Game.getScene().getSelectedActor(), false)) {
                // Action 0 is closed; opening switches to action 1 and sets the scene flag that
                // read() checks, so the chest cannot be looted twice.
                if (curAction == 0) {
                    if (Input.pressed(256)) {
                        short itemType = parameters[1];
                        short flagId = parameters[0];
                        short amount = parameters[2];
                        setAction(1, false);
                        Game.getScene().setFlag(flagId, true);
                        // The Item is built only to get an id and a name; the amount added comes
                        // from parameters[2].
                        Item item = new Item(itemType, 1);
                        Mate.addItemByType(item.id, amount);
                        MenuScreen.showNotice("获得" + amount + "个" + item.name);
                    }
                } else if (Input.pressed(256)) MenuScreen.showNotice("宝箱是空的");
            }
            break;
        case 17:
            // State comes from Settings.vars[9 + parameters[0]]: 0 gives action 1, 1 gives action
            // 0, 2 disables the actor, and any other value leaves it as it is.
            if (Settings.vars[9 + parameters[0]] == 0) setAction(1, false);
            if (Settings.vars[9 + parameters[0]] == 1) setAction(0, false);
            if (Settings.vars[9 + parameters[0]] == 2) enable = false;
            break;
        case 16:
            if (attachedActor != null) // 绑定到主角
            {
                // Offsets follow the selected actor's facing: direction 2 puts this actor at x -
                // 15 and y - 20 plus yOffset. Only direction 0 uses layer 2; the others use layer
                // 3.
                if (Game.getScene().getSelectedActor().direction == 0) {
                    viewLayer = 2;
                    posX = Game.getScene().getSelectedActor().posX + 7;
                    posY = Game.getScene().getSelectedActor().posY - 23 + Game.getScene().getSelectedActor().yOffset;
                } else {
                    viewLayer = 3;
                }
                if (Game.getScene().getSelectedActor().direction == 1) {
                    posX = Game.getScene().getSelectedActor().posX + 7;
                    posY = Game.getScene().getSelectedActor().posY - 20 + Game.getScene().getSelectedActor().yOffset;
                }
                if (Game.getScene().getSelectedActor().direction == 2) {
                    posX = Game.getScene().getSelectedActor().posX - 15;
                    posY = Game.getScene().getSelectedActor().posY - 20 + Game.getScene().getSelectedActor().yOffset;
                }
                if (Game.getScene().getSelectedActor().direction == 3) {
                    posX = Game.getScene().getSelectedActor().posX + 12;
                    posY = Game.getScene().getSelectedActor().posY - 20 + Game.getScene().getSelectedActor().yOffset;
                }
            }
            break;
        case 9:
            // With Game.showAll this actor sits on the selected actor and lifts it 25 pixels
            // through yOffset; otherwise it is parked at -100,-100 and the lift is removed.
            if (Game.showAll) {
                posX = Game.getScene().getSelectedActor().posX;
                posY = Game.getScene().getSelectedActor().posY;
                Game.getScene().getSelectedActor().yOffset = -25;
            } else {
                Game.getScene().getSelectedActor().yOffset = 0;
                posX = -100;
                posY = -100;
            }
            break;
        case 6:
            // The popup disables itself once its action has played through; the kind-above-18
            // branch re-enables it with a forced setAction(), which clears actionOver.
            if (actionOver) {
                enable = false;
                actionCycle = true;
            }
            break;
        case 7:
            stepTowardDest();
            break;
        case 5:
            // A caught enemy stays hidden and still for 400 ticks, then reappears where it was
            // caught.
            if (!visible) {
                // 等待重生
                vX = 0;
                vY = 0;
                timerToReborn++;
                if (timerToReborn >= 400) visible = true;
                return;
            }
            move();
            // Only a sleeping enemy is clamped into its patrol span; while chasing it can leave
            // it.
            if (!isWake) {
                posX = XTools.clamp(posX, startX, endX);
                posY = XTools.clamp(posY, startY, endY);
            }
            // A tile hit flips only the patrol-axis velocity, even while chasing with both
            // components set.
            if (resolveTileCollision(false)) {
                if (isDirX) vX = -vX;
                else vY = -vY;
            }
            if (visible && collides(this, Game.getScene().getSelectedActor(), false)) {
                Game.getPlatform();
                // When SmsRewardGame.isLicensed() is false, all parameters are copied as ints into
                // command 2. Either way the enemy hides and its respawn timer restarts, and break
                // skips the chase logic for this tick.
                if (!SmsRewardGame.isLicensed()) {
                    int[] cmd = new int[parameters.length];
                    for (int i = 0; i < parameters.length; i++) cmd[i] = parameters[i];
                    Game.getScene().enqueueCommandArray(2, cmd);
                }
                timerToReborn = 0;
                visible = false;
                break;
            }
            // 监控目标是否进入视野
            Actor target = Game.getScene().getSelectedActor();
            // The detection box is tested against the target's collision box.
            if (XTools.intersects(posX + viewBox0, posY + viewBox1, posX + viewBox2, posY + viewBox3, target.posX + target.activeBox0, target.posY + target.activeBox1, target.posX + target.activeBox2, target.posY + target.activeBox3)) {
                if (!isWake) {
                    isWake = true;
                    // 扩展视野
                    // Times 3/2 on waking, then times 2/3 on sleeping, gets the start size back.
                    // Example: -32 goes to -48, then back to -32. Sizes not divisible by 2 then 3
                    // lose a little to rounding each time.
                    viewBox0 *= 3;
                    viewBox1 *= 3;
                    viewBox2 *= 3;
                    viewBox3 *= 3;
                    viewBox0 /= 2;
                    viewBox1 /= 2;
                    viewBox2 /= 2;
                    viewBox3 /= 2;
                    vel = 6;
                }
                // vel is split between the axes by distance: vel 6, dx 30, dy -10 gives speedX
                // 6*30/40 = 4 and speedY 2, so vX -4 and vY +2, toward the target. Because speedY
                // is the remainder, the sum stays vel.
                int dx = posX - Game.getScene().getSelectedActor().posX;
                int dy = posY - Game.getScene().getSelectedActor().posY;
                int distX = Math.abs(dx);
                int distY = Math.abs(dy);
                int speedX = vel;
                int speedY = vel;
                if (distX != 0 || distY != 0) {
                    speedX = vel * distX / (distX + distY);
                    speedY = vel - speedX;
                }
                vX = (dx > 0? -1 : 1) * speedX;
                vY = (dy > 0? -1 : 1) * speedY;
            } else if (isWake) {
                isWake = false;
                // 恢复视野
                viewBox0 <<= 1;
                viewBox1 <<= 1;
                viewBox2 <<= 1;
                viewBox3 <<= 1;
                viewBox0 /= 3;
                viewBox1 /= 3;
                viewBox2 /= 3;
                viewBox3 /= 3;
                vel = 2;
                initPatrol();
            }
            // The equality test works while asleep because the clamp above lands exactly on
            // startX/endX or startY/endY.
            if (isDirX) {
                if (posX == startX || posX == endX) vX = -vX;
            } else {
                if (posY == startY || posY == endY) vY = -vY;
            }
            break;
        }
    }

    // 沿 RouteTable 中的路径点移动，并带动选中的角色
    private void stepTowardDest()
    {
        // While a route is active this actor moves and the selected actor is dragged onto the same
        // position every tick.
        if (isMoving) {
            Scene scene = Game.getScene();
            if (this == scene.getSelectedActor() || this.animId == 5) {
                int tileX = posX / scene.tileMap.tileWidth;
                int tileY = posY / scene.tileMap.tileHeight;
                tileX = XTools.clamp(tileX, 0, scene.tileMap.cols - 1);
                tileY = XTools.clamp(tileY, 0, scene.tileMap.rows - 1);
                phyLayer = scene.tileMap.tileIndices[tileY * scene.tileMap.cols + tileX];
            }
            prePosX = posX;
            prePosY = posY;
            posX = posX + vX;
            posY = posY + vY;
            updateMovement(false);
            Game.getScene().getSelectedActor().posX = posX;
            Game.getScene().getSelectedActor().posY = posY;
        }
        // After each arrival the waypoint index advances and the count drops; at zero the rider is
        // pushed 30 pixels in its last direction, the route's reversed flag toggles and the scene
        // path is recomputed.
        if (!isMoving) {
            if (actionTimer != -1) {
                actionTimer--;
                actionFrame++;
            }
            if (actionTimer == 0) {
                actionTimer = -1;
                actionFrame = 0;
                switch (direction) {
                case 0:
                    Game.getScene().getSelectedActor().posY -= 30;
                    break;
                case 1:
                    Game.getScene().getSelectedActor().posY += 30;
                    break;
                case 2:
                    Game.getScene().getSelectedActor().posX -= 30;
                    break;
                case 3:
                    Game.getScene().getSelectedActor().posX += 30;
                    break;
                }
                RouteTable.reversed[parameters[0]] = (byte)(RouteTable.reversed[parameters[0]] == 0? 1 : 0);
                if (!Game.showAll && Game.getScene().actorSlots != null) Game.getScene().computePath();
            }
        }
        // A route starts when the selected actor touches this actor. All other scene slots from 1
        // up are disabled, and points.length / 4 waypoints are run from the half that the reversed
        // flag picks.
        if (actionTimer == -1) {
            if (!collides(this, Game.getScene().getSelectedActor(), false)) return;
            enable = true;
            isMoving = true;
            actionCycle = true;
            vel = 8;
            if (Game.getScene().actorSlots != null) {
                for (int i = 1; i < Game.getScene().actorSlots.length; i++) {
                    Actor a;
                    if ((a = Game.getScene().actorSlots[i])!= null) a.enable = false;
                }
            }
            // Points are x,y pairs: with 8 shorts (4 points) the count is 2, so the forward run
            // visits points 0 and 1 and the reversed run visits points 2 and 3.
            actionTimer = (byte)(RouteTable.points[parameters[0]].length / 4);
            if (RouteTable.reversed[parameters[0]] == 0) actionFrame = 0;
            else actionFrame = actionTimer;
            destX = RouteTable.points[parameters[0]][actionFrame << 1];
            // -1 in the table means "keep the current coordinate" on that axis.
            if (destX == -1) destX = posX;
            destY = RouteTable.points[parameters[0]][(actionFrame << 1) + 1];
            if (destY == -1) destY = posY;
            if (destX > posX) {
                vX = vel;
                direction = 3;
            } else if (destX == posX) {
                vX = 0;
            } else {
                vX = -vel;
                direction = 2;
            }
            // The Y test runs last, so for a diagonal step the facing follows the vertical
            // direction.
            if (destY > posY) {
                vY = vel;
                direction = 1;
            } else if (destY == posY) {
                vY = 0;
            } else {
                vY = -vel;
                direction = 0;
            }
        } else if (!isMoving) {
            enable = true;
            isMoving = true;
            actionCycle = true;
            vel = 8;
            destX = RouteTable.points[parameters[0]][actionFrame << 1];
            if (destX == -1) destX = posX;
            destY = RouteTable.points[parameters[0]][(actionFrame << 1) + 1];
            if (destY == -1) destY = posY;
            if (destX > posX) {
                vX = vel;
                direction = 3;
            } else if (destX == posX) {
                vX = 0;
            } else {
                vX = -vel;
                direction = 2;
            }
            if (destY > posY) {
                vY = vel;
                direction = 1;
            } else if (destY == posY) {
                vY = 0;
            } else {
                vY = -vel;
                direction = 0;
            }
        }
    }

    private void initPatrol()
    {
        // Picks a random axis and a span of XTools.randomInt(10, 35) pixels on each side of the
        // current position, with a random starting sign. vel must already hold the patrol speed.
        isDirX = XTools.randomInt(0, 1) == 0;
        int range = XTools.randomInt(10, 35);
        if (isDirX) {
            this.startX = posX - range;
            this.endX = posX + range;
            this.startY = startY = endY = posY;
            vX = (XTools.randomInt(0, 1) == 0? 1 : -1) * this.vel;
            vY = 0;
        } else {
            this.startY = posY - range;
            this.endY = posY + range;
            startX = endX = posX;
            vY = (XTools.randomInt(0, 1) == 0? 1 : -1) * this.vel;
            this.vX = 0;
        }
    }

    private static boolean collides(Actor a, Actor b, boolean useViewLayer)
    {
        // With useViewLayer, actors on different layers never collide.
        if (useViewLayer && a.viewLayer != b.viewLayer) return false;
        return XTools.intersects(b.posX + b.activeBox0, b.posY + b.activeBox1, b.posX + b.activeBox2, b.posY + b.activeBox3, a.posX + a.activeBox0, a.posY + a.activeBox1, a.posX + a.activeBox2, a.posY + a.activeBox3);
    }

    // bounce 为 true 时在角落处额外修正另一方向的位置
    private boolean resolveTileCollision(boolean bounce)
    {
        // The collision box corners are turned into a range of tile indices, clamped to the map so
        // isBlocked() never reads outside tileIndices.
        Scene scene = Game.getScene();
        int pX0 = posX + activeBox0;
        int pX1 = posX + activeBox2;
        int pY0 = posY + activeBox1;
        int pY1 = posY + activeBox3;
        int tx0 = pX0 / scene.tileMap.tileWidth;
        int ty0 = pY0 / scene.tileMap.tileHeight;
        int tx1 = pX1 / scene.tileMap.tileWidth;
        int ty1 = pY1 / scene.tileMap.tileHeight;
        int mintx = XTools.clamp(tx0, 0, scene.tileMap.cols - 1);
        int maxtx = XTools.clamp(tx1, 0, scene.tileMap.cols - 1);
        int minty = XTools.clamp(ty0, 0, scene.tileMap.rows - 1);
        int maxty = XTools.clamp(ty1, 0, scene.tileMap.rows - 1);
        boolean hit = false;
        for (int tx = mintx; tx <= maxtx; tx++) {
            for (int ty = minty; ty <= maxty; ty++) {
                if (isBlocked(scene, tx, ty)) {
                    // Only tiles on the leading edge push the actor back: moving left into column
                    // 3 with tileWidth 16 and activeBox0 -7 sets posX 71, so the left edge sits at
                    // 64, the first pixel right of the tile. With bounce, the other coordinate is
                    // also shifted when exactly one end tile of that edge is blocked.
                    if (tx == mintx && vX < 0) {
                        posX = (tx + 1) * scene.tileMap.tileWidth - activeBox0;
                        if (bounce) {
                            if (isBlocked(scene, tx, minty) && !isBlocked(scene, tx, maxty)) posY = maxty * scene.tileMap.tileHeight - activeBox1 + 1;
                            else if (!isBlocked(scene, tx, minty) && isBlocked(scene, tx, maxty)) posY = maxty * scene.tileMap.tileHeight - activeBox3 - 1;
                        }
                    } else if (tx == maxtx && vX > 0) {
                        // Moving right leaves the box's right edge one pixel short of the tile:
                        // column 5, activeBox2 7 gives posX 72 and right edge 79.
                        posX = tx * scene.tileMap.tileWidth - activeBox2 - 1;
                        if (bounce) {
                            if (isBlocked(scene, tx, minty) && !isBlocked(scene, tx, maxty)) posY = maxty * scene.tileMap.tileHeight - activeBox1 + 1;
                            else if (!isBlocked(scene, tx, minty) && isBlocked(scene, tx, maxty)) posY = maxty * scene.tileMap.tileHeight - activeBox3 - 1;
                        }
                    }
                    if (ty == minty && vY < 0) {
                        posY = (ty + 1) * scene.tileMap.tileHeight - activeBox1;
                        if (bounce) {
                            if (isBlocked(scene, mintx, ty) && !isBlocked(scene, maxtx, ty)) posX = maxtx * scene.tileMap.tileWidth - activeBox0 + 1;
                            else if (!isBlocked(scene, mintx, ty) && isBlocked(scene, maxtx, ty)) posX = maxtx * scene.tileMap.tileWidth - activeBox2 - 1;
                        }
                    } else if (ty == maxty && vY > 0) {
                        posY = ty * scene.tileMap.tileHeight - activeBox3 - 1;
                        if (bounce) {
                            if (isBlocked(scene, mintx, ty) && !isBlocked(scene, maxtx, ty)) posX = maxtx * scene.tileMap.tileWidth - activeBox0 + 1;
                            else if (!isBlocked(scene, mintx, ty) && isBlocked(scene, maxtx, ty)) posX = maxtx * scene.tileMap.tileWidth - activeBox2 - 1;
                        }
                    }
                    // The result is true for any blocked tile in the box, including ones that were
                    // not on the leading edge.
                    hit = true;
                }
            }
        }
        return hit;
    }

    private boolean isBlocked(Scene scene, int tx, int ty) {
        // There is no bounds check; callers pass clamped indices.
        int idx = ty * scene.tileMap.cols + tx;
        byte tile = scene.tileMap.tileIndices[idx];
        // -1 tiles always block; otherwise layer 0 is stopped by tile 1 and layer 1 by tile 0, and
        // other layer values only meet -1.
        if (tile == -1 || phyLayer == 0 && tile == 1 || phyLayer == 1 && tile == 0) return true;
        return false;
    }

    public final boolean overlaps(int sx, int sy, int sw, int sh)
    {
        // The collision box is tested first; the sprite bounds are used only when it misses.
        boolean result = XTools.intersects(this.posX + this.activeBox0, this.posY + this.activeBox1, posX + activeBox2, posY + activeBox3, sx, sy, sx + sw, sy + sh);
        if (!result) {
            // Flipping mirrors the bounds around the anchor: minX -10 and maxX 4 at posX 100 give
            // 90..104 unflipped and 96..110 flipped.
            int p1x = this.flipX ? this.posX - animation.getMaxX() : this.posX + animation.getMinX();
            int p2x = this.flipX ? this.posX - animation.getMinX() : this.posX + animation.getMaxX();
            int p1y = this.flipY ? this.posY - animation.getMaxY() : this.posY + animation.getMinY();
            int p2y = this.flipY ? this.posY - animation.getMinY() : this.posY + animation.getMaxY();
            result = XTools.intersects(p1x, p1y, p2x, p2y, sx, sy, sx + sw, sy + sh);
        }
        return result;
    }

    // 重启动作：切换到 curAction % 4 对应的动作
    public void restartAction()
    {
        // Maps a walking action to the idle one for the same facing: walk-up 5 becomes 1 and
        // walk-right 7 becomes 3.
        setAction(this.curAction % 4, false);
    }

    // toString：调试
    public String toString()
    {
        // Field entries are concatenated with no separators between them.
        return "Actor{" + "actorID=" + actorId + "anim=" + animation + "animID=" + animId + "flipX=" + flipX + "flipY=" + flipY + "enable=" + enable + "barrier=" + barrier + "visible=" + visible + "parameters=" + parameters + "posX=" + posX + "posY=" + posY + "prePosX=" + prePosX + "prePosY=" + prePosY + "viewLayer=" + viewLayer + "vel=" + vel + "vX=" + vX + "vY=" + vY + "activeBox0=" + activeBox0 + "activeBox1=" + activeBox1 + "activeBox2=" + activeBox2 + "activeBox3=" + activeBox3 + "isMoving=" + isMoving + "destX=" + destX + "destY=" + destY + "curAction=" + curAction + "curAFrame=" + curAFrame + "curFrame=" + curFrame + "curFrameTime=" + curFrameTime + "actionCycle=" + actionCycle + "actionOver=" + actionOver + "timerToReborn=" + timerToReborn + "startX=" + startX + "startY=" + startY + "endX=" + endX + "endY=" + endY + "isDirX=" + isDirX + "isWake=" + isWake + "viewBox0=" + viewBox0 + "viewBox1=" + viewBox1 + "viewBox2=" + viewBox2 + "viewBox3=" + viewBox3 + "phyLayer=" + phyLayer + '}';
    }
}
