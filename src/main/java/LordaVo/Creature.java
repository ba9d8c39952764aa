package LordaVo;

import javax.microedition.lcdui.Graphics;

/**
 * Base game unit. The info bits are packed as follows: bits 0-3 hold the move delay, bits 4-9 the
 * stage (0..63), bits 10-15 the step range, bits 16-23 the half width and bits 24-31 the half
 * height. state[6] is the current frame and state[13] is the marker id passed to clearMarker and
 * placeMarker.
 */
public class Creature {
    /**
     * Game board that contains all game data
     */
    protected GameBoard world;

    /**
     * Position of the creature on the world
     */
    protected short[] pos; // x, y, countdown

    /**
     * Stateful information about the creature
     */
    protected byte[] state; // 0:tx, 1:ty, 2:destTx, 3:destTy, 6:currFrame,
    // 7:currAnim, 8:groupNum, 9:currDir, 10:currMode, 11:moveDelay,
    // 12:kind, 13:marker id

    /**
     * Rendering and collisions information for the creature
     */
    protected int info;
    /**
     * Animation paths for the creature
     */
    protected int[][] paths; // indexed by animation
    /** Frame list that can lengthen the current animation */
    protected int[] frames;

    /**
     * Creature was visible at the last check
     */
    protected boolean visible;

    protected boolean betweenCells; // Set while stepping between cell centers

    protected boolean carried; // Set after a teleporter or a conveyor moves the unit

    // Values for state[property]
    public static final int P_TX = 0;
    public static final int P_TY = 1;
    public static final int P_DESTTX = 2;
    public static final int P_DESTTY = 3;
    public static final int P_ANIM = 7;
    public static final int P_GROUPNUM = 8;
    public static final int P_DIR = 9;
    public static final int P_MODE = 10;
    public static final int P_MOVEDELAY = 11;
    public static final int P_KIND = 12;

    /**
     * Set to 1 on reaching cell code 37, home, while itemsLeft is not positive and the stage is 0.
     * checkVictory sets 2 once the cat has gone in.
     */
    byte atHome = 0;

    /**
     * Contact handling uses these values: 1/11 stop, 2/5/15 push the other unit, 3/13 finish this
     * unit, 4/14 finish the other, and 6/16 finish both. Any other value leaves both units
     * unchanged.
     */
    protected int contactCode = 0; // Selects how contacts are resolved

    // Creature modes
    static final byte MODE_IDLE = 0;
    static final byte MODE_WALK = 1;
    static final byte MODE_ATTACK = 2;
    static final byte MODE_HIT = 3;
    static final byte MODE_DIE = 4;

    // Script used by creatures without a group
    static int[] defaultScript = new int[] { 273678753, 689963808, -1991245422 };

    /**
     * Non-positive sizes fall back to 3 and 14. Other code reads pos[2] and state[13], so these
     * are the minimum lengths.
     */
    public Creature(GameBoard world, int posSize, int stateSize) {
        this.world = world;
        if (posSize <= 0) {
            posSize = 3;
        }
        if (stateSize <= 0) {
            stateSize = 14;
        }
        pos = new short[posSize];
        state = new byte[stateSize];
        // Reset flags
        betweenCells = false;
        carried = false;
        // An anim of -1 means there is nothing to draw. draw, checkVisible and isFinished all test
        // for it.
        state[P_ANIM] = -1;
    }

    /**
     * Checks if a unit is finished: hit and hidden, or gone from the board.
     *
     * @param checkStage
     *  true to also check the unit's stage.
     *
     * @return
     *  true on unit being finished, false otherwise.
     */
    boolean isFinished(boolean checkStage) {
        // If unit has an animation
        if (state[P_ANIM] >= 0) {
            // A unit that has an animation is never finished, even in hit mode. Only hit mode with
            // anim -1 counts, which is what setFinished produces.
            return false;
        }
        // If unit is in hit mode
        if (state[P_MODE] == MODE_HIT) {
            return true;
        }
        // Stage 6 and above counts as finished only when the caller asks for it.
        if (checkStage) {
            // If stage is too high
            if ((((info >> 4) & 0x3F) >= 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a unit to see if it's colliding with a rectangle.
     *
     * @param rect
     *  [x1, y1, x2, y2]
     *
     * @return
     *  true on collision, false otherwise.
     */
    boolean overlaps(short[] rect) {
        // These are half extents. For example, info 0x0A0C0000 gives w=12 and h=10, a 24x20 box
        // centred on pos.
        int w = (info >> 16) & 0xff;
        int h = (info >> 24) & 0xff;

        // If no paths
        if (paths == null) {
            // Path-less objects use half the cell size plus 2. For example, a 16-pixel cell gives
            // w=10.
            w = (world.layoutParams[10] >> 1) + 2;
            h = (world.layoutParams[11] >> 1) + 2;
        }
        // Else if unit is finished
        else if (isFinished(false)) {
            return false;
        }
        // The short casts wrap if pos plus the extent exceeds the short range.
        short[] objRect = { (short)(pos[0] - w),
                            (short)(pos[1] - h),
                            (short)(pos[0] + w),
                            (short)(pos[1] + h)};
        return MenuCanvas.intersectRects(rect, objRect);
    }

    /**
     * Updates a unit's state and anim from its current state and dir.
     *
     * @param dir
     *  New dir of anim.
     *
     * @param mode
     *  New mode for the unit.
     */
    void setState(int dir, int mode) {
        // Unpack stage
        int stage = getStage();
        // Take on new properties
        state[P_DIR] = (byte)dir;
        state[P_MODE] = (byte)mode;
        // Clearing frames here stops an extended frame list from outliving any state change.
        frames = null;

        // If there are no paths
        if (paths == null) {
            // Without paths, the unit never has a drawable animation, whatever the mode.
            state[P_ANIM] = -1;
        }
        // Else if paths exist
        else {
            // Reset current frame
            state[6] = 0;
            // State is next obvious value
            switch (mode) {
                case MODE_IDLE:
                    if (stage < 2) {
                        state[P_ANIM] = (byte)dir;
                    } else {
                        state[P_ANIM] = 0;
                    }
                    break;
                case MODE_WALK:
                    if (stage < 2) {
                        state[P_ANIM] = (byte)(dir + 4);
                    } else if (stage == 4) {
                        state[P_ANIM] = 2;
                    } else if (stage == 6) {
                        // At stage 6 the direction is the animation index. The directions 4..11
                        // set in update therefore need matching entries in paths.
                        state[P_ANIM] = (byte)dir;
                    } else {
                        state[P_ANIM] = 0;
                    }
                    break;
                case MODE_ATTACK:
                    state[P_ANIM] = (byte)(dir + 9);
                    break;
                case MODE_HIT:
                    if (stage < 2) {
                        state[P_ANIM] = 8;
                    } else {
                        state[P_ANIM] = 1;
                    }
                    break;
                case MODE_DIE:
                    state[P_ANIM] = -1;
                    break;
            }
        }
    }

    /**
     * Initializes a unit to given state.
     *
     * @param tx
     *  Column to place unit.
     *
     * @param ty
     *  Row to place unit.
     *
     * @param paths
     *  Animation table for unit.
     *
     * @param info
     *  New info of unit edited during gameplay.
     *
     * @param groupNum
     *  Group term for unit.
     *
     * @param kind
     *  Kind of unit.
     *
     * @param throwawayDirs
     *  Unused.
     */
    void init(int tx, int ty, int[][] paths, int info, int groupNum, int kind,
              byte[] throwawayDirs) {
        // Set position
        state[P_TX] = state[P_DESTTX] = (byte) tx;
        state[P_TY] = state[P_DESTTY] = (byte) ty;

        // Reset flags
        visible = false;
        frames = null;

        // Place creature on pixel grid
        world.cellToPixel(state[P_DESTTX], state[P_DESTTY], pos);

        state[P_GROUPNUM] = (byte) groupNum;
        state[P_KIND] = (byte) kind;

        // Modify info, paths, and state[P_ANIM]
        state[P_ANIM] = -1;
        // When paths is null, info and paths keep their previous values, and anim stays -1.
        if (paths != null) {
            // Set info, paths, and state
            this.info = info;
            this.paths = paths;
            // Initial move delay
            state[P_MOVEDELAY] = 2;
            // This reuses the stored direction, so a fresh unit starts facing dir 0.
            setState(state[P_DIR], MODE_IDLE);
        }
        // Reset
        pos[2] = 0;
    }

    /**
     * Returns a unit's Y coord or a special depth value for drawing on
     * top of or behind other objects.
     *
     * @param layout
     *  Layout type of the map.
     *
     * @return
     *  Depth for objects.
     */
    int rankOf(int layout) {
        // A layout below 2 sorts by pixel Y.
        if (layout < 2) {
            return pos[1]; // Standard
        } else {
            // For example, tx 3 and ty 5 give 597. Rows dominate and, within a row, higher columns
            // sort first. Rows stay separate only while tx is below 100.
            return state[P_TY] * 100 + 100 - state[P_TX];
        }
    }

    /**
     * Checks whether the sprite is within the paint area and triggers
     * the draw flag when that changes.
     *
     * @param paintRect
     *  [x1, y1, x2, y2] Coords to paint within.
     *
     * @return
     *  true if the sprite is within the paint area, false otherwise.
     */
    boolean checkVisible(short[] paintRect) {
        // Path-less objects are always tested. Animated units are tested by frame bounds, and
        // units with anim -1 count as not visible.
        boolean nowVisible = ((state[P_ANIM] >= 0) || (paths == null));

        if (nowVisible) {
            if (paths == null) { // Looks at current tile
                // Return bounds of view area with 1 extra tile of overscan for
                // moving sprites
                nowVisible = (state[P_TX] >=
                            world.viewRect[2] - 1 &&
                            state[P_TX] <
                            world.viewRect[4] + 1 &&
                            state[P_TY] >=
                            world.viewRect[3] - 1 &&
                            state[P_TY] <
                            world.viewRect[5] + 1);
            } else { // Looks at the sprite frame bounds
                short[] tileRect = {0, 0, 0, 0};
                int px = pos[0] + world.viewRect[6];
                int py = pos[1] + world.viewRect[7];

                // Clip to last frame
                int[] path = paths[state[P_ANIM]];
                // state[6] can run past the path when frames lengthens the animation, so the frame
                // is clamped to the last entry.
                int j = Math.min(state[6], path.length - 1);
                // Offset tile rects by sprite
                world.game.unionTileBounds(px, py, path[j], tileRect, -1);
                // Return bounds intersection
                nowVisible = MenuCanvas.intersectRects(paintRect, tileRect);
            }
        }
        // If visibility is different from last update
        if (visible != nowVisible) {
            // If sprite is animating
            if (state[P_ANIM] >= 0) {
                // If sprite is visible
                if (nowVisible) {
                    update(5, 0);
                }
                // Else sprite is hidden
                else {
                    update(12, 0);
                }
            }
            // This runs only when visibility changes, so a stationary visible unit does not force
            // a redraw.
            world.redrawFlags |= 4;
            visible = nowVisible;
        }
        return nowVisible;
    }

    /**
     * Gets the first path of a unit.
     *
     * @return
     *  Path info on the unit.
     */
    int[] getPath() {
        if (paths == null) {
            return null;
        }
        return paths[0];
    }

    /**
     * Draws a unit.
     *
     * @param g
     *  Graphics object to paint with.
     *
     * @param clipRect
     *  Clipping area of g.
     */
    void draw(Graphics g, short[] clipRect) {
        // Don't draw if there's no animation
        if (state[P_ANIM] < 0) {
            return;
        }

        // x,y coords on screen
        int x = pos[0] + world.viewRect[6];
        int y = pos[1] + world.viewRect[7];

        // Clip to last frame
        int frame = Math.min(state[6], paths[state[P_ANIM]].length - 1);

        world.game.drawSpriteGroup(g, paths[state[P_ANIM]], x, y, frame, -1, clipRect);
    }

    /**
     * Puts the unit in hit mode and hides its animation.
     */
    void setFinished() {
        // takes on new properties
        setState(state[P_DIR], MODE_HIT);
        // This overrides the hit animation that setState just chose. Hit mode with no anim is what
        // isFinished reports as finished.
        state[P_ANIM] = -1;
    }

    /**
     * Computes the best dirs to take a unit based on its current coords and
     * a target location.
     *
     * @param dirs
     *  The dirs computed from coordinates.
     *
     * @param destTx
     *  Targeted column.
     *
     * @param destTy
     *  Targeted row.
     *
     * @param tx
     *  Current column of unit.
     *
     * @param ty
     *  Current row of unit.
     */
    static void computeDirs(byte[] dirs, int destTx, int destTy, int tx, int ty) {
        // Clear dirs
        for (int i = 0; i < dirs.length; i++) {
            // Unused slots stay -1 so that callers skip them.
            dirs[i] = -1;
        }

        int dx = destTx - tx;
        int dy = destTy - ty;

        // Use longer compass axis
        if (Math.abs(dy) > Math.abs(dx)) {
            // y first
            if (dy > 0) {
                dirs[0] = 0; // Advance down
            } else if (dy == 0) {
                dirs[0] = 0; // Try to advance
                // nonetheless
                dirs[3] = 2; // Retreat up
            } else {
                dirs[0] = 2; // Advance up
            }
            // x second
            if (dx > 0) {
                dirs[1] = 1; // Advance right
            } else if (dx == 0) {
                dirs[1] = 1; // Try to advance
                // nonetheless
                dirs[2] = 3; // Retreat left
            } else {
                dirs[1] = 3; // Advance left
            }
        } else {
            // x first
            if (dx > 0) {
                dirs[0] = 1; // Advance right
            } else if (dx == 0) {
                dirs[0] = 1; // Try to advance
                // nonetheless
                dirs[3] = 3; // Retreat left
            } else {
                dirs[0] = 3; // Advance left
            }
            // y second
            if (dy > 0) {
                dirs[1] = 0; // Advance down
            } else if (dy == 0) {
                dirs[1] = 0; // Try to advance
                // nonetheless
                dirs[2] = 2; // Retreat up
            } else {
                dirs[1] = 2; // Advance up
            }
        }
    }

    /**
     * Updates a units walking state in regards to collisions and navigation.
     *
     * @param stage
     *  Stage of the unit.
     */
    private void updateWalk(int stage) {
        // Nothing to do without paths or while hit
        if (paths == null ||
                state[P_MODE] == MODE_HIT) {
            return;
        }
        // Only stage 1 plans movement; other stages fall through without effect.
        switch (stage) {
            case 1:
                // Count down the move delay first
                if (state[P_MOVEDELAY] > 0) {
                    state[P_MOVEDELAY]--;
                }
                else if (!betweenCells && !carried) {
                    // Get dirs toward the chased cat
                    byte[] dirs = { 0, 0, 0, 0 };
                    // Kinds 3 and 4 chase cats[0] and cats[1], so the kind must be 3 or 4.
                    computeDirs(dirs,
                                world.cats[state[P_KIND] - 3].state[P_TX],
                                world.cats[state[P_KIND] - 3].state[P_TY],
                                state[P_TX],
                                state[P_TY]);
                    int range = (info >> 10) & 0x3F;

                    // Get an open dir
                    int dirI = 0;
                    // Try all dirs
                    for (; dirI < dirs.length; dirI++) {
                        // Ignore illegal dirs
                        if (dirs[dirI] == -1) {
                            continue;
                        }
                        short[] target =
                            world.getStepTarget(pos[0],
                                                     pos[1],
                                                     range,
                                                     dirs[dirI]);
                        short p_x = target[0];
                        short p_y = target[1];

                        // Check if cell is blocked
                        state[P_DIR] = dirs[dirI];
                        Creature blocker =
                            world.findBlocker(p_x,
                                              p_y,
                                              (info >> 16) &
                                              0xFF,
                                              (info >> 24) &
                                              0xFF, this, false);
                        // If dir was available
                        if (blocker == null ||
                                blocker == world.cats[0] ||
                                blocker == world.cats[1] ||
                                blocker.state[P_ANIM] < 0) {
                            // Take it
                            setState(dirs[dirI], MODE_WALK);
                            break;
                        }
                    }
                    // Else stay in place
                    if (dirI == dirs.length) {
                        setState(dirs[0], MODE_IDLE);
                    }
                }
                break;
        }
    }

    /**
     * Performs valid actions for a unit that dies.
     */
    void die() {
        // Remove marker from world
        world.clearMarker(state[P_TX], state[P_TY],
                          state[13]);
        // Take on new properties
        setState(state[P_DIR], MODE_DIE);
    }

    /**
     * Tidies up loose ends from a unit after it has performed an action.
     *
     * @param move
     *  true to also hide the animation.
     */
    void finish(boolean hide) {
        // Passing true leaves hit mode with anim -1, which is finished. Passing false keeps the hit
        // animation playing until update resets it.
        if (hide) {
            setFinished();
        }
        else {
            setState(state[P_DIR], MODE_HIT);
        }
        // If the unit stays on the board
        if (getStage() < 6) {
            // Update markers at the current and next tile
            world.clearMarker(state[P_TX], state[P_TY],
                              state[13]);
            byte dir = state[P_DIR];
            // Gets the new coords of the unit
            int tx = state[P_TX] + GameBoard.DIRECTIONS[dir][0];
            int ty = state[P_TY] + GameBoard.DIRECTIONS[dir][1];
            world.clearMarker(tx, ty, state[13]);
        }
        else {
            // Remove from lists
            world.units.removeElement(this);
            world.sprites.removeElement(this);
        }
    }

    /**
     * Gets the stage of a unit.
     *
     * @return
     *  Stage index.
     */
    int getStage() {
        return (info >> 4) & 0x3F;
    }

    /**
     * Updates the animation state.
     *
     * @param code
     *  Message code; negative values advance the animation.
     *
     * @param sender
     *  Unused.
     *
     * @return
     *  Result of the script run for the message, false otherwise.
     */
    boolean update(int code, int sender) {
        // Check if sending an action code
        int stage;
        // Non-negative codes are script messages. Negative codes advance animation and movement by
        // one tick.
        if (code >= 0) {
            stage = (info >> 4) & 0x3F;

            // If unit is active or has no paths
            if ((stage > 0 || paths == null)) {
                // Grouped units run their group's script. Ungrouped units use the shared
                // defaultScript with side flag 1. Stage 0 units with paths never run a script.
                if (state[P_GROUPNUM] > 0) {
                    return world.runScript(world.scripts[state[P_GROUPNUM]],
                                           code,
                                           world.getSideFlag(-1, state[P_GROUPNUM], 0, false),
                                           world.getSideFlag(-1, 0, 0, false),
                                           world.dialogLines[state[P_GROUPNUM]], this);
                } else {
                    return world.runScript(defaultScript,
                                           code,
                                           1,
                                           world.getSideFlag(-1, 0, 0, false),
                                           world.dialogLines[0], this);
                }
            }
            return false;
        }

        // Resolve mode
        stage = (info >> 4) & 0x3F;
        boolean isRepeated = false;

        // If the unit is a cat that is not under control
        if (stage == 0 &&
                state[13] != world.activeCat + 1) {
            state[6] = 0; // Freeze frame
        }
        // Else if there is nothing to animate
        else if (state[P_ANIM] < 0 || paths == null) {
            // Nothing
        }
        // Else if animating
        else {
            // The low 4 bits set the pace. A delay of 0 or 1 advances every tick; for example, a
            // delay of 3 advances only on turns 0, 3, 6 and so on.
            int moveDelay = info & 15;
            // Do, if we're at the right move delay
            if (moveDelay < 2 || ((world.turnState[0] % moveDelay) == 0)) {
                // Get the number of animation frames
                int animFrames = paths[state[P_ANIM]].length;
                // Enforce frame minimum
                if (frames != null && animFrames < frames.length) {
                    animFrames = frames.length;
                }
                // Go to next frame
                if (state[6] + 1 < animFrames) {
                    state[6]++;
                }
                // Else if we reached end of animation
                else {
                    // Reset
                    state[6] = 0;
                    // A wrap marks one complete loop. Idle, walk and hit modes use it as their
                    // trigger.
                    isRepeated = true;
                }
                // Trigger repaint
                world.redrawFlags |= 1;
            }
        }

        // Check resolved mode
        switch (state[P_MODE]) {
            case MODE_IDLE:
                if (isRepeated &&
                stage == 1) {
                    updateWalk(stage);
                }
                break;
            case MODE_WALK:
            case MODE_ATTACK:
                // Stage 6 folds the diagonal-style directions 4..11 back onto 0..3 before moving.
                if (stage == 6) {
                    // Map the direction to a plain one
                    int closeDir = -1;
                    switch (state[P_DIR]) {
                        case 4:
                        case 10:
                            closeDir = 1;
                            break;
                        case 5:
                        case 11:
                            closeDir = 2;
                            break;
                        case 6:
                        case 8:
                            closeDir = 3;
                            break;
                        case 7:
                        case 9:
                            closeDir = 0;
                            break;
                    }
                    if (closeDir != -1) {
                        setState(closeDir, MODE_WALK);
                    }
                }
                // Test for new collisions
                if (paths != null) {
                    // Info of tile in front of unit's dir
                    int range = (info >> 10) & 0x3F;
                    short[] target =
                        world.getStepTarget(pos[0], pos[1], range, state[P_DIR]);

                    // Center dest if it is close to the middle of a cell
                    short p_x = snapToGrid(target[0], range);
                    short p_y = snapToGrid(target[1], range);

                    Creature contact = null;

                    // If unit is not between cells
                    if (!betweenCells) {
                        // Resolve obstacle, if any
                        contact =
                            world.findBlocker(p_x, p_y,
                                              (info >> 16) & 0xFF,
                                              (info >> 24) & 0xFF, this,
                                              true);
                    }
                    if (contact != null && contact != this) {
                        // Obstacles without paths are treated as this unit, which takes the
                        // stop-or-finish branch below.
                        if (contact.paths == null) {
                            // Obstacles without paths stop the unit
                            contact = this;
                        } else {
                            switch (contactCode) {
                                case 1:
                                case 11:
                                    setState(state[P_DIR], MODE_IDLE);
                                    break;
                                case 2:
                                case 5:
                                case 15: {
                                    if (contactCode != 2) {
                                        setState(state[P_DIR], MODE_IDLE);
                                    } else {
                                        setState(state[P_DIR],
                                                 MODE_ATTACK);
                                    }
                                    contact.setState(state[P_DIR], MODE_WALK);
                                    // The pushed unit is sent message 4 after being set walking in
                                    // the same direction.
                                    contact.update(4, 0);
                                } break;
                                case 6:
                                case 16: {
                                    // Resolve both units
                                    if (stage == 6) {
                                        finish(true);
                                    }
                                    else {
                                        finish(false);
                                    }
                                    if (contact.getStage() == 6) {
                                        contact.finish(true);
                                    }
                                    else {
                                        contact.finish(false);
                                    }
                                } break;
                                case 4:
                                case 14: {
                                    // Resolve the other unit
                                    if (contact.getStage() == 6) {
                                        contact.finish(true);
                                    }
                                    else {
                                        contact.finish(false);
                                    }
                                } break;
                                case 3:
                                case 13: {
                                    // Resolve this unit
                                    if (stage == 6) {
                                        finish(true);
                                    }
                                    else {
                                        finish(false);
                                    }
                                } break;
                            }
                        }
                    }
                    // If there was no obstacle
                    if (contact == null) {
                        // Move
                        pos[0] = p_x;
                        pos[1] = p_y;

                        // If sprite reached the center of a cell after stepping
                        if (betweenCells &&
                                (p_x % world.layoutParams[10]) ==
                                (world.layoutParams[10] >> 1) &&
                                (p_y % world.layoutParams[11]) ==
                                (world.layoutParams[11] >> 1)) {
                            // Update the cell being left
                            if (stage != 6) {
                                switch (world.getCellBits(state[P_TX],
                                                          state[P_TY],
                                                          1)) {
                                    case 3:
                                    case 4:
                                    {
                                        world.setCellBits(state[P_TX],
                                                          state[P_TY],
                                                          1,
                                                          0);
                                    }
                                    break;
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    {
                                        short[] linked =
                                            world.getLinkedCell(state[P_TX],
                                                               state[P_TY]);
                                        // If a linked cell was found
                                        if (linked != null) {
                                            world.setHeld(linked[0], linked[1],
                                                          false);
                                        }
                                    }
                                    break;
                                }
                            }
                            // Get cell coords from the pixel position
                            short[] cell = world.pixelToCell(pos[0], pos[1], null);
                            // Store coords
                            state[P_TX] = (byte)cell[0];
                            state[P_TY] = (byte)cell[1];

                            if (state[P_MODE] == MODE_ATTACK) {
                                setState(state[P_DIR], MODE_WALK);
                            }
                            // Scripted events
                            boolean onFilledWater = false;
                            if (stage != 6) {
                                int scene = world.getCellBits(state[P_TX],
                                                              state[P_TY],
                                                              1);
                                switch (scene) {
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    {
                                        short[] linked =
                                            world.getLinkedCell(state[P_TX],
                                                               state[P_TY]);
                                        // If a linked cell was found
                                        if (linked != null) {
                                            world.setHeld(linked[0], linked[1],
                                                          true);
                                        }
                                    } break;

                                    case 32:
                                    {
                                        short[] linked =
                                            world.getLinkedCell(state[P_TX],
                                                               state[P_TY]);
                                        // If a linked cell was found
                                        if (linked != null) {
                                            // Set the two top bits of the cell
                                            world.cellGrid[linked[1]][linked[0]]
                                            |= 0xc0000000;
                                        }
                                    } break;
                                    // The linked cell is the destination; v is then reused
                                    // for its pixel position. carried stops updateWalk and the
                                    // idle stop below until the next step away.
                                    case 34:
                                    {
                                        // Move marker to the linked cell
                                        world.clearMarker(state[P_TX],
                                                          state[P_TY],
                                                          state[13]);
                                        short[] v =
                                            world.getLinkedCell(state[P_TX],
                                                               state[P_TY]);
                                        state[P_TX] = (byte)v[0];
                                        state[P_TY] = (byte)v[1];
                                        // Add marker back
                                        world.placeMarker(state[P_TX],
                                                          state[P_TY],
                                                          state[13]);

                                        // Move creature to proper
                                        // pixel
                                        world.cellToPixel(state[P_TX],
                                                          state[P_TY], v);
                                        pos[0] = v[0];
                                        pos[1] = v[1];
                                        carried = true;
                                    } break;
                                    case 37:
                                        // While items are left, text 17 is shown. Otherwise only
                                        // stage-0 units record that they are home.
                                        if (world.itemsLeft > 0) {
                                            world.game.runMenuDetail(world.game.texts[17],
                                                                     8,
                                                                     0,
                                                                     null,
                                                                     null);
                                        }
                                        else if (stage == 0) {
                                            atHome = 1;
                                        }
                                        break;
                                    case 38:
                                        world.setCellBits(state[P_TX],
                                                          state[P_TY],
                                                          1,
                                                          0);
                                        world.itemsLeft--;
                                        if (world.itemsLeft < 0) {
                                            world.itemsLeft = 0;
                                        }
                                        break;
                                    // Codes 39-43 are the codes written below by stages 2-6.
                                    // Landing on one skips the water handling below.
                                    case 39:
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 43:
                                        onFilledWater = true;
                                        break;
                                }
                            }
                            // A stage-6 unit takes its new direction from a stage-5 unit on the
                            // same cell. The key is dir*10 + kind; for example, dir 1 with
                            // index 9 gives 19 and then xDir 9. Unlisted keys give direction 0.
                            if (stage == 6) {
                                // Look for a stage-5 unit on this cell
                                for (int di = 2; di <= 3; di++) {
                                    Creature deflector =
                                        world.getUnitAt(
                                            state[P_TX],
                                            state[P_TY], di);
                                    if (deflector != null &&
                                            deflector.getStage() == 5) {
                                        // Map from dir and deflector kind
                                        int xDir = 0;
                                        switch (state[P_DIR] * 10 +
                                                deflector.state[P_KIND]) {
                                            case 8:
                                                xDir = 8;
                                                break;
                                            case 9:
                                                xDir = 4;
                                                break;
                                            case 18:
                                                xDir = 5;
                                                break;
                                            case 19:
                                                xDir = 9;
                                                break;
                                            case 28:
                                                xDir = 10;
                                                break;
                                            case 29:
                                                xDir = 6;
                                                break;
                                            case 38:
                                                xDir = 7;
                                                break;
                                            case 39:
                                                xDir = 11;
                                                break;
                                        }
                                        setState(xDir, MODE_WALK);
                                        break;
                                    }
                                }
                            }
                            int terrain =
                                world.getCellBits(state[P_TX],
                                                  state[P_TY],
                                                  0);
                            // Layer-0 values 3..6 react to stages 2-5. Stage 2 writes 39 to layer
                            // 1. Stages 3-5 advance values 3 and 5 to 4 and 6, and write 40..42 to
                            // layer 1 once the value is 4 or 6.
                            if (terrain >= 3 &&
                                    terrain <= 6 &&
                                    !onFilledWater) {
                                switch (stage) {
                                    case 2:
                                    {
                                        world.setCellBits(state[P_TX],
                                                          state[P_TY],
                                                          1,
                                                          37 + stage);
                                        finish(true);
                                    } break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        if (terrain != 4 &&
                                                terrain != 6) {
                                            world.setCellBits(state[P_TX],
                                                              state[P_TY],
                                                              0,
                                                              terrain + 1);
                                        } else {
                                            world.setCellBits(state[P_TX],
                                                              state[P_TY],
                                                              1,
                                                              37 + stage);
                                        }
                                        finish(true);
                                        break;
                                }
                            }
                            // All stages except 4 and 6 stop at every cell centre while walking,
                            // unless a teleporter or a conveyor is carrying them.
                            if (stage != 4 && stage != 6 &&
                state[P_MODE] == MODE_WALK && !carried) {
                                setState(state[P_DIR], MODE_IDLE);
                            }
                            betweenCells = false;
                        } else {
                            betweenCells = true;
                            carried = false;
                        }
                        // Keep the camera on stage-0 creatures
                        if (stage == 0) {
                            world.centerCamera(pos[0], pos[1],
                                               false, false);
                        }
                        world.redrawFlags |= 2;
                    }
                    // Else if the unit is blocked
                    else if (contact == this) {
                        // A blocked unit below stage 6 just stops. At stage 6 it is finished and
                        // may leave the board.
                        if (stage < 6) {
                            setState(state[P_DIR], MODE_IDLE);
                        }
                        else {
                            finish(true);
                        }
                    }
                }
                // Stage 0 never re-plans. updateWalk itself acts only for stage 1.
                if (isRepeated && stage != 0) {
                    updateWalk(stage);
                }
                break;

            case MODE_HIT: {
                // Hit mode lasts one full animation loop and then hides the unit.
                if (isRepeated) {
                    setFinished();
                }
            } break;
        }

        // If countdown is running
        if (pos[2] > 0) {
            // Count down
            pos[2]--;
            if (pos[2] <= 0) {
                return update(8, 0);
            }
        }
        return false;
    }

    /**
     * Snaps a unit to the grid coords.
     *
     * @param dim
     *  coord to edit.
     *
     * @param range
     *  Range of snap cells.
     *
     * @return
     *  Updated dim coord.
     */
    short snapToGrid(short dim, int range) {
        byte cellSize = world.layoutParams[10];

        // If the coord is within a range surrounding the cell center
        int dimRemainder = (dim % cellSize);
        // Shift binds looser than minus, so the bounds are (size-range)/2 and (size+range)/2. For
        // example, size 16 and range 4 snap remainders 6..9 to 8. Both axes use layoutParams[10].
        if ((dimRemainder >= cellSize -
             range >> 1) &&
                (dimRemainder < cellSize + range >> 1)) {
            // Snap it
            dim = (short)(((dim / cellSize) * cellSize) + (cellSize >> 1));
        }

        return dim;
    }
}
