/*
 * Runs a whole isometric action game on one full-screen canvas, with paint() stepping an integer
 * state machine once per repaint through splash screens, text menus built from a packed text
 * resource, level loading spread over several frames, the in-level loop and teardown. In a level,
 * updateEntities runs a behaviour per type over the visible list, updateVisibleEntities projects
 * world x, y, z into map pixels and re-sorts that list by depth, and drawMapTiles and drawEntities
 * draw from a wrap-around tile cache and a sprite frame table. All lasting progress lives in the
 * 1000-byte saveData array, reached through getFlag, setFlag, readInt and writeInt and written to
 * the record store "sav" only while saveDirty is non-zero. Key callbacks just set bit masks in
 * keyState and lastKey, which the frame code reads and clears. Big buffers are dropped with
 * System.gc() between phases, so loaders must run in the order the state machine gives them.
 */
package app.main;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas {
  /**
   * Animation resource bytes: 7-byte frame records at frameTableOffset, a table of 2-byte
   * little-endian script addresses at animTableOffset, and the 4-byte script steps that
   * runEntityScript executes.
   */
  public byte[] animData;
  /**
   * Sprite sheet pixels in 4444 ARGB, used by drawSprite for frames of kind 2; its row width is
   * spriteSheetWidth.
   */
  public short[] spritePixels;
  public int spriteSheetWidth;
  /**
   * 16-bit colours that spriteIndexData bytes index for frames whose kind byte is 128 or more.
   */
  public short[] palette;
  /**
   * Palette indices of every indexed frame stored back to back; loadAssets writes each frame's
   * start offset into its frame record.
   */
  public byte[] spriteIndexData;
  public int animTableOffset;
  public int frameTableOffset;
  /**
   * textX, textY, textWidth and textHeight hold the bounds of the last string drawn by drawText,
   * which loadScene copies into item rectangles.
   */
  public int textHeight;
  public int textX;
  public int textY;
  public int textWidth;
  /**
   * HUD slide timers: while positive the icon slides in, below zero it slides out, and -99 stops
   * it being drawn (see drawHudCounters).
   */
  public int scoreTimer;
  public int itemTimer;
  public int healthTimer;
  /**
   * Shorts from one tile row of tileBuffer to the next (tileColumns * 64); tileLineStride is one
   * pixel line (tileColumns * 8).
   */
  public int tileRowStride;
  public int tileLineStride;
  /**
   * Number of softkey entries loadScene appends to each scene: 1 adds one fixed label on the left,
   * 2 adds left and right labels from text ids 25 and 26.
   */
  public int softkeyMode;
  /**
   * Slot of the player's single shot (3); animation 52 means it is idle, and a new shot can only
   * be fired then.
   */
  public int projectile;
  public int projectilePower;
  /**
   * Counted up once per paint; its low bits pace blinking and half-speed movement.
   */
  public int frameCounter;
  /**
   * Player step for this frame on the world x, y and z axes, built by updateEntityMovement and cut
   * back by the collision checks.
   */
  int moveX;
  int moveY;
  int moveZ;
  /**
   * Height change moveCollision applied on a slope tile; jump and fall animations subtract it from
   * jumpHeight so the arc follows the ground.
   */
  int slopeOffset;
  /**
   * Player position in map pixels (x - z, (x + z) / 2 + y + mapHeight), advanced by moveCollision
   * together with the step.
   */
  int mapX;
  int mapY;
  /**
   * Collision kind of the tile quarter moveCollision last looked at; collisionTile is that tile's
   * number.
   */
  int collisionType;
  int collisionTile;
  public int startupChoice;
  /**
   * Whole save image, written as record 1 of "sav". Bytes used: 1-4 settings, 5-9 current name and
   * score, 10 + level level state bits, 18 + level and 26 + level per-level counts, 34 collected
   * bits, 35-49 progress, 50 saved level, 51 health, 52 score, 54-58 respawn x, y, z, 60 count of
   * removed entities with their pairs from 62, 970-984 three high-score slots.
   */
  public byte[] saveData;
  public int gameOption;
  public int imageHeight;
  public int imageWidth;
  public Image splash1;
  public Image splash2;
  public Image splash3;
  /**
   * Key bits: 1 up, 2 right, 4 down, 8 left, 0x10 fire, 0x20 star, 0x80 pound, 0x100 key -6, 0x200
   * key -7, 0x1000 key 1, 0x2000 key 3. setKeyPressed replaces the value, so only the newest key
   * is held.
   */
  public int keyState;
  /**
   * Raw code of the newest key, read by the pause screen and name entry; cleared on release and by
   * clearPressedKeys.
   */
  public int lastKey;
  /**
   * Action and argument a scene runs on pound or key -7, set by element 252; backAction stays 255
   * when the scene has none.
   */
  public int backAction;
  public int backTarget;
  public Image headerImage;
  /**
   * Text area rectangle in screen coordinates, below the header image and inset 6 px on each side.
   */
  public int textAreaHeight;
  public int textAreaX;
  public int textAreaY;
  public int textAreaWidth;
  /**
   * Off-screen page, 400 px tall, that loadScene renders a scene into; updateTextView blits it
   * shifted by scrollOffset and pageOffset.
   */
  public Image pageImage;
  public int sceneId;
  public int textCursor;
  /**
   * Packed text resource: a table of little-endian 2-byte offsets indexed by id * 2, each pointing
   * at a string (length byte, then big-endian 16-bit chars) or a scene body.
   */
  public byte[] textData;
  public Font font;
  public Font boldFont;
  Graphics pageGraphics;
  /**
   * Parallel 10-entry arrays describing the current scene's items: rectangle in page coordinates
   * (screen coordinates for softkeys), element type, and the action and argument run on fire or
   * while selected.
   */
  public int[] itemAction;
  public int itemCount;
  public int[] itemInputAction;
  public int[] itemInputArg;
  public int[] itemHeight;
  public int[] itemX;
  public int[] itemArg;
  public int selection;
  public int[] itemY;
  public int[] itemType;
  public int[] itemWidth;
  /**
   * While non-zero, paint restarts clip 0 every frame the sound state is not 0.
   */
  public int musicOn;
  public StringBuffer nameInput;
  /**
   * pageOffset centres a short page vertically; scrollOffset is how far the page has scrolled up.
   */
  public int pageOffset;
  public int scrollOffset;
  public int screenHeight;
  public int screenWidth;
  public int screenLeft;
  public int screenTop;
  public String middleSoftkey;
  public int middleSoftkeyItem;
  public int softkeyFlags;
  public String leftSoftkey;
  public int leftSoftkeyItem;
  public String rightSoftkey;
  public int rightSoftkeyItem;
  public int lineSpacing;
  /**
   * Scene ids and their selections, up to 10 deep, pushed by action 238 and popped by action 237
   * with argument 255.
   */
  public int sceneStackDepth;
  public int[] sceneStack;
  public int[] selectionStack;
  public String sceneTitle;
  /**
   * Entity tables, 95 slots each: slot 3 holds the shot, 4 the follower, and level record r sits
   * in slot r + 5. A slot with type -1 and flags 1 is free for findFreeEntity.
   */
  public byte[] entityAnim;
  /**
   * Address in animData of each entity's next script step.
   */
  public int[] entityScriptPos;
  /**
   * Entity found overlapping the player while the player took no x or z step; later checks against
   * it return 0, which lets the player walk out of it.
   */
  public int lastBlocker;
  public int entityCount;
  /**
   * Number of entries in visibleList, the visible slots sorted by falling depth.
   */
  public byte visibleCount;
  public byte[] visibleList;
  /**
   * Flag bits as this code uses them: 1 skip script and drawing, 2 hidden, 4 mirrored (facing -x),
   * 8 touched or hit, 0x10 draw a shadow, 0x20 facing -z, 0x80 listed even when off screen.
   */
  public byte[] entityFlags;
  public byte[] entityTimer;
  public byte[] entityFrame;
  public byte[] entityParamA;
  public byte[] entityParamB;
  public byte[] entityParamC;
  /**
   * World coordinates; y is 0 on the ground and negative above it.
   */
  public int[] entityX;
  public int[] entityY;
  public int[] entityZ;
  /**
   * Map-pixel position set by updateVisibleEntities each frame; runEntityScript then adds the
   * current step's offsets before drawing.
   */
  public int[] entityScreenX;
  public int[] entityScreenY;
  /**
   * Sort key (x + z) / 2; larger values lie lower on screen and are drawn later.
   */
  public int[] entityDepth;
  public byte[] entityType;
  /**
   * Mode and music state saved by hideNotify and restored when the pause screen is left.
   */
  public int savedMusicOn;
  public int savedMode;
  /**
   * In-level overlay: 0 play, 1 status, 2 options, 4 game over, 8 paused, 16 centred message; -1
   * after the game-over confirm was handled.
   */
  public int screenMode;
  public String dialogTitle;
  public String dialogText;
  /**
   * Pixel x where the dialog text starts; it begins at 128 and moves left each frame.
   */
  public int marqueeX;
  public int state = 0;
  /**
   * Flag byte of the player's current script step: bit 1 keeps jumpHeight instead of loading the
   * step's y offset, bit 2 allows the high jump.
   */
  public byte playerFrameFlags;
  /**
   * jumpHeight and airHeight both enter the player's effective height as y - airHeight +
   * jumpHeight; a jump or fall ends once airHeight drops below jumpHeight.
   */
  public int jumpHeight;
  /**
   * Frames of dash left; key 1 sets it to 8.
   */
  public int dashTimer;
  public int canHighJump;
  /**
   * 0 for no dialog, the player slot for a message, another slot while that entity talks, and -1
   * once the player dismissed it so the entity can react.
   */
  public int dialogEntity;
  /**
   * Dialog to reopen when play resumes, used because loadLevelEntities clears dialogEntity after
   * loadMapStage set it.
   */
  public int pendingDialog;
  public int respawning;
  public int fallSpeed;
  public int player;
  /**
   * Direction of the last move, in keyState bits: 1 -z, 2 +x, 4 +z, 8 -x.
   */
  public int facing;
  public int level;
  /**
   * -1 for none; otherwise the level a door leads to, or the exit id whose type-40 record places
   * the player when a level loads.
   */
  public int targetDoor;
  public StringBuffer playerName;
  public int doorX;
  public int doorY;
  public int doorZ;
  public int airHeight;
  /**
   * Door slot the player is standing in, 0 when outside. -1 after loading or respawn blocks door
   * triggers until the player is outside every door.
   */
  public int currentDoor;
  /**
   * Count of switch blocks (block 71) in the map; switchesLeft counts down as they are pressed.
   */
  public int switchTotal;
  public int switchTimer;
  public int switchesLeft;
  public int tilesetNo;
  /**
   * Block number per map cell, mapColumns * mapRows; a block is 4x2 tiles of 8 px found in
   * blockTiles at block * 8 + column + row * 4.
   */
  public byte[] mapBlocks;
  /**
   * Wrap-around pixel cache of 17x17 tiles in 4444 ARGB; map tile (x, y) is stored at (x mod 17, y
   * mod 17).
   */
  public short[] tileBuffer;
  public int mapRows;
  public int mapColumns;
  public int mapHeight;
  public int mapWidth;
  public int mapSize;
  public byte[] blockTiles;
  /**
   * Camera rectangle widened by 24 px on every side; entities outside it are not listed for update
   * or drawing.
   */
  public int viewBottom;
  public int viewLeft;
  public int viewRight;
  public int viewTop;
  /**
   * Map pixel at the view's top-left, clamped to the map.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Canvas position of the 128x128 play area, centred.
   */
  public int playX;
  public int playY;
  /**
   * Tileset with each 8x8 tile stored as 64 contiguous shorts.
   */
  public short[] tilePixels;
  /**
   * 16 collision kinds per tile, 4 quarters by 4 sides, indexed (tile << 4) + (quarter << 2) +
   * side.
   */
  public byte[] tileCollision;
  public int tileBufferHeight;
  public int tileBufferWidth;
  public int tileRows;
  public int tileColumns;
  public int scoreIconY;
  public int itemIconY;
  public int healthIconY;
  /**
   * Kind last given to showMessage: negative, 0, or a bit OR'd into flag 34; drawMessageIcons
   * chooses what to draw from it.
   */
  public int messageKind;
  /**
   * Number of unsaved changes; saveRecord writes only when it is non-zero and resets it.
   */
  public int saveDirty;
  public DirectGraphics directGraphics;
  public Graphics graphics;
  /**
   * Slot of the type 25 entity.
   */
  public int boss;
  public int swapSoftkeys;
  /**
   * Clip data per slot, filled by setupSoundClip.
   */
  byte[][] soundClips;
  int soundClipCount;
  int soundLoops;
  /**
   * Clip last passed to sound.init, so replaying the same clip skips re-initialising.
   */
  byte currentClip;
  /**
   * Index 0-3 into volumeLevels.
   */
  public int volumeIndex;
  public int followTargetX;
  public int followTargetY;
  public int followTargetZ;
  public int follower;
  /**
   * Axes the follower moved this frame; 0 means it reached its target.
   */
  public int followerSteps;
  Sound sound;
  public int vibrationOn;
  /**
   * Gain per volumeIndex; gain 0 makes setVolume stop the sound.
   */
  static final int[] volumeLevels;
  /**
   * Output of toScreen.
   */
  public int screenPosX;
  public int screenPosY;
  /**
   * Per-level totals shown after the slash on the status screen; both arrays are indexed by level.
   */
  static final byte[] levelPointTotals = { 40, 74, 73, 72, 78, 73, 80, 10 };
  static final byte[] levelItemTotals = { 0, 1, 1, 1, 1, 2, 1, 0 };
  /**
   * Time at which updateVibration stops the vibration.
   */
  long vibraEndTime;
  int vibrating;
  /**
   * Centred view of at most 128x128 set by initViewport, used for splash images and the load bar.
   */
  public int viewHeight;
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int canvasHeight;
  public int canvasWidth;
  private Main main;
  /**
   * First char of dialogText still drawn; getText resets it to 0.
   */
  int marqueeIndex;
  public Random random;
  /**
   * Frames since a letter key in name entry; at 1 the cursor moves to the next letter.
   */
  public int repeatTimer;
  public short[] tilesetImage;
  /**
   * Splash deadline in ms, then the level start time, turned into elapsed seconds in state 70.
   */
  public long timer;

  static {
    volumeLevels = new int[]{0, 1, 127, 255};
  }

  /**
   * Only settings are read here; fonts, text and graphics come later from the state machine. main
   * is set before initViewport, which reads it.
   */
  GameCanvas(Main main) {
    frameCounter = 0;
    screenMode = 0;
    soundClipCount = 0;
    soundLoops = 1;
    vibrating = 0;
    keyState = 0;
    lastKey = 0;
    saveData = new byte[1000];
    loadSfxTable();
    this.main = main;
    // Fills saveData from the store or with defaults, then copies settings bytes 1-4 into their
    // fields.
    loadRecord("sav", 0);
    volumeIndex = getFlag(1);
    gameOption = getFlag(3);
    vibrationOn = getFlag(2);
    startupChoice = getFlag(4);
    playerName = new StringBuffer();
    initViewport(128, 128);
    musicOn = 0;
    softkeyMode = 0;
  }

  /**
   * Draws frame spriteNo anchored at (screenX, screenY), clipped to the 128x128 play area. A frame
   * record holds source x, y, width, height, anchor x, anchor y and kind. Kind 2 copies from
   * spritePixels, kind 128 or more builds a palette-mapped buffer, and other kinds draw nothing.
   * Bit 4 of objData mirrors the frame when its kind is non-zero.
   */
  private void drawSprite(int spriteNo, int screenX, int screenY, int objData) {
    int paramAddr = frameTableOffset + spriteNo * 7;
    int imageX = unsigned(animData[paramAddr++]);
    int imageY = unsigned(animData[paramAddr++]);
    int imageW = animData[paramAddr++];
    int imageH = animData[paramAddr++];
    byte offsetX = animData[paramAddr++];
    byte offsetY = animData[paramAddr++];
    int kind = unsigned(animData[paramAddr]);
    int rectW = 0;
    int rectH = 0;
    int rectP = 0;
    if (kind >= 128) {
      // For indexed frames the first two bytes are a 16-bit offset into spriteIndexData, written
      // by loadAssets, and the source becomes the frame's own buffer from 0, 0.
      rectP = imageX + (imageY << 8);
      imageX = 0;
      imageY = 0;
      rectW = imageW;
      rectH = imageH;
    }
    int manipulation;
    int drawX;
    // 8192 is DirectGraphics.FLIP_HORIZONTAL. Mirroring flips the anchor: with anchor 3, width 10
    // and screenX 50 the frame starts at 50 + 3 - 10 = 43.
    if ((objData & 4) != 0 && kind != 0) {
      manipulation = 8192;
      drawX = screenX + (offsetX - imageW);
    } else {
      manipulation = 0;
      drawX = screenX - offsetX;
    }
    int drawY = screenY - offsetY;
    // Left clip: an unmirrored frame skips source columns; a mirrored one drops its rightmost
    // source columns, since those land on the left.
    if (drawX < playX) {
      int dx = playX - drawX;
      if ((manipulation & 8192) == 0) {
        imageX += dx;
        imageW -= dx;
        drawX = playX;
      } else {
        imageW -= dx;
        drawX = playX;
      }
    }
    // Right clip, the mirror of the left case: mirrored frames skip source columns from the left.
    if (drawX + imageW >= playX + 128) {
      int dw = drawX + imageW - (playX + 128);
      if ((manipulation & 8192) == 0) {
        imageW -= dw;
      } else {
        imageX += dw;
        imageW -= dw;
      }
    }
    // dh is negative here, so imageY moves down by the overhang and imageH shrinks by it.
    if (drawY < playY) {
      int dh = drawY - playY;
      imageY -= dh;
      imageH += dh;
      drawY = playY;
    }
    // E.g. drawY at playY + 120 with height 16 keeps only 8 rows.
    if (drawY + imageH - 1 >= playY + 128)
      imageH = playY + 128 - drawY;
    // Frames fully outside the play area are skipped.
    if (imageW <= 0 || imageH <= 0)
      return;
    // A new colour buffer for the whole frame is built from palette lookups on every draw.
    if (kind >= 128) {
      int count = rectW * rectH;
      short colors[] = new short[count];
      for (int i = 0; i < count; i++)
        colors[i] = palette[spriteIndexData[rectP++]];
      directGraphics.drawPixels(colors, true, imageX + imageY * rectW, rectW, drawX, drawY, imageW, imageH, manipulation, 4444);
    }
    if (kind == 2)
      directGraphics.drawPixels(spritePixels, true, imageX + imageY * spriteSheetWidth, spriteSheetWidth, drawX, drawY, imageW, imageH, manipulation, 4444);
  }

  private void releaseMapData() {
    animData = null;
    spriteIndexData = null;
    palette = null;
    spritePixels = null;
    System.gc();
  }

  /**
   * Loads one asset per call, in the order animation data, sprite sheet, index data, palette, and
   * returns progress 0, 40, 60 or 100. paint calls it each frame until it returns 100. The order
   * matters because the index step patches frame records inside animData.
   */
  private int loadAssets(String animFile, String spriteFile, String paletteFile, String imageName) {
    int loadPercent;
    if (animData == null) {
      InputStream animStream = openResource(animFile);
      // Header shorts, little-endian: data size, frame table offset, animation table offset, and
      // one skipped value.
      int size = readShort(animStream);
      frameTableOffset = readShort(animStream);
      animTableOffset = readShort(animStream);
      readShort(animStream);
      animData = new byte[size];
      readBytes(animStream, animData, 0, size);
      closeStream(animStream);
      loadPercent = 0;
    } else if (spritePixels == null) {
      spritePixels = loadPixels(imageName, (short) 3855);
      spriteSheetWidth = imageWidth;
      loadPercent = 40;
    } else if (spriteIndexData == null) {
      InputStream spriteStream = openResource(spriteFile);
      int size = readShort(spriteStream);
      spriteIndexData = new byte[size];
      readBytes(spriteStream, spriteIndexData, 0, size);
      closeStream(spriteStream);
      // frames stored as palette indices get their offset into the index data
      int offset = 0;
      // Walks frame records 0-108; each indexed frame gets the running offset in bytes 0-1, and
      // the offset grows by width * height. Frames of 8x8 then 4x4 get offsets 0 and 64.
      for (int frame = 0; frame < 109; frame++) {
        int addr = frameTableOffset + frame * 7;
        if (unsigned(animData[addr + 6]) >= 128) {
          animData[addr + 0] = toByte(offset % 256);
          animData[addr + 1] = toByte(offset / 256);
          offset += unsigned(animData[addr + 2]) * unsigned(animData[addr + 3]);
        }
      }
      loadPercent = 60;
    } else if (palette == null) {
      InputStream inputStream = openResource(paletteFile);
      int size = readShort(inputStream);
      palette = new short[size];
      readShorts(inputStream, palette, size);
      closeStream(inputStream);
      loadPercent = 100;
    } else {
      loadPercent = 100;
    }
    return loadPercent;
  }

  /**
   * Runs one 4-byte step of the entity's script. Byte 0 is an opcode: 251 ANDs, ORs and XORs the
   * flags with the next three bytes, 255 jumps to a 16-bit address, 254 switches animation and
   * skips count * 4 bytes into the new script, 253 removes the entity, 252 waits one step. Any
   * other value is a frame number followed by x and y offsets and a flag byte.
   */
  private void runEntityScript(int entity) {
    int p = entityScriptPos[entity];
    if (unsigned(animData[p + 0]) == 251) {
      entityFlags[entity] &= unsigned(animData[p + 1]);
      entityFlags[entity] |= unsigned(animData[p + 2]);
      entityFlags[entity] ^= unsigned(animData[p + 3]);
      entityScriptPos[entity] = p + 4;
      return;
    }
    if (unsigned(animData[p + 0]) == 255) {
      p = unsigned(animData[p + 1]) + unsigned(animData[p + 2]) * 256;
    }
    // Checked after a jump, so a jump may land on an animation switch; a 255 jump alone changes
    // only p, which is stored when the step ends.
    if (unsigned(animData[p + 0]) == 254) {
      setAnimation(entity, animData[p + 1]);
      entityScriptPos[entity] += unsigned(animData[p + 2]) * 4;
      p = entityScriptPos[entity];
    }
    if (unsigned(animData[p + 0]) == 253) {
      removeEntity(entity);
      return;
    }
    if (unsigned(animData[p + 0]) == 252) {
      entityScriptPos[entity] = p + 4;
      return;
    }
    entityFrame[entity] = animData[p + 0];
    // Mirrored entities take the x offset the other way.
    if ((entityFlags[entity] & 4) == 0)
      entityScreenX[entity] += animData[p + 1];
    else
      entityScreenX[entity] -= animData[p + 1];
    // For the player, flag bit 1 keeps the previous jumpHeight (which falling may have changed)
    // and that value is added every step.
    if (entity == player) {
      playerFrameFlags = animData[p + 3];
      if ((playerFrameFlags & 1) == 0)
        jumpHeight = animData[p + 2];
      entityScreenY[entity] += jumpHeight;
    } else {
      entityScreenY[entity] += animData[p + 2];
    }
    entityScriptPos[entity] = p + 4;
  }

  private void runGc() {
    System.gc();
  }

  /**
   * The clip is reset first because other draws leave it narrowed.
   */
  private void clearScreen(int rgb) {
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
    graphics.setColor(rgb);
    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Draws n as up to three digits 7 px apart from x, sprite 98 + d for digit d. Leading zeros are
   * left blank but keep their place: 5 draws only at x + 14, 105 draws at all three.
   */
  private void drawNumber(int n, int x, int y) {
    int f = 0;
    int hundreds = n / 100;
    if (hundreds != 0) {
      drawSprite(98 + hundreds, x, y, 0);
      f++;
    }
    int tens = (n - hundreds * 100) / 10;
    if (tens != 0 || f != 0) {
      drawSprite(98 + tens, x + 7, y, 0);
    }
    int ones = n % 10;
    drawSprite(98 + ones, x + 14, y, 0);
  }

  private void drawCenteredMessage() {
    clearScreen(16768519);
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int centerX = canvasWidth / 2;
    int y = canvasHeight / 3;
    drawText(graphics, getText(23), centerX, y, 13527808, font);
    // The font is created for each draw and dropped right after to keep memory free.
    font = null;
    System.gc();
  }

  /**
   * Draws str centred on centerX with its top at y and records its bounds in textX, textY,
   * textWidth and textHeight for the caller.
   */
  private void drawText(Graphics g, String str, int centerX, int y, int color, Font textFont) {
    g.setFont(textFont);
    g.setColor(color);
    textWidth = textFont.stringWidth(str);
    int x = centerX - textWidth / 2;
    textX = x;
    g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    textY = y;
    textHeight = textFont.getHeight();
  }

  private void drawGameOverScreen() {
    clearScreen(16768519);
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int centerX = canvasWidth / 2;
    int y = canvasHeight * 5 / 100;
    drawText(graphics, getText(22), centerX, y, 13527808, font);
    y = canvasHeight / 4 * 2;
    drawText(graphics, getText(16) + " " + playerName, centerX, y, 6490268, font);
    y = canvasHeight / 4 * 3;
    // Percentage is score * 100 / 500, so 250 points shows 50%.
    int percent = readInt(52) * 100 / 500;
    drawText(graphics, percent + "%", centerX, y, 6490268, font);
    font = null;
    System.gc();
  }

  /**
   * Counters drawn as 'icon n / total' rows 56 px wide. levelPointTotals and levelItemTotals hold
   * the per-level totals after the slash, so level must be 0..7.
   */
  private void drawStatusScreen() {
    clearScreen(-2130706433);
    int centerX = canvasWidth / 2;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int y = canvasHeight * 5 / 100;
    drawText(graphics, getText(17) + " : " + getText(52 + level), centerX, y, 13527808, font);
    drawText(graphics, playerName.toString(), centerX, y + 9 + 1 + 1 + 2, 13527808, font);
    if ((frameCounter & 4) != 0)
      drawText(graphics, getText(18), centerX, canvasHeight - 9 - 5, 13527808, font);
    y = 5 + canvasHeight / 6 * 2;
    // Each row: icon at x, count at +15, slash sprite 97 at +36 and total at +43.
    int x = (canvasWidth - 56) / 2;
    drawSprite(1, x, y, 0);
    x += 15;
    // Rows show this level's points, the total score out of 500, this level's items, and the
    // pieces in flag 34 out of 4.
    drawNumber(getFlag(18 + level), x, y);
    x += 21;
    drawSprite(97, x, y, 0);
    x += 7;
    drawNumber(levelPointTotals[level], x, y);
    y = 5 + canvasHeight / 6 * 3;
    x = (canvasWidth - 56) / 2;
    drawSprite(1, x, y, 0);
    x += 15;
    drawNumber(readInt(52), x, y);
    x += 21;
    drawSprite(97, x, y, 0);
    x += 7;
    drawNumber(500, x, y);
    y = 5 + canvasHeight / 6 * 4;
    x = (canvasWidth - 56) / 2;
    drawSprite(23, x, y, 0);
    x += 15;
    drawNumber(getFlag(26 + level), x, y);
    x += 21;
    drawSprite(97, x, y, 0);
    x += 7;
    drawNumber(levelItemTotals[level], x, y);
    y = 5 + canvasHeight / 6 * 5;
    x = (canvasWidth - 56) / 2;
    drawSprite(49, x, y, 0);
    x += 15;
    // Counts the four low bits of flag 34; 0b1011 gives 3.
    int keyCount = 0;
    int keys = getFlag(34);
    if ((keys & 1) != 0)
      keyCount++;
    if ((keys & 2) != 0)
      keyCount++;
    if ((keys & 4) != 0)
      keyCount++;
    if ((keys & 8) != 0)
      keyCount++;
    drawNumber(keyCount, x, y);
    x += 21;
    drawSprite(97, x, y, 0);
    x += 7;
    drawNumber(4, x, y);
    font = null;
    System.gc();
  }

  /**
   * Draws the player's message overlay: a background unless messageKind is negative, a header once
   * all four bits of flag 34 are set, the collected pieces around the play-area centre for
   * positive kinds, and sprite 12 for kind 0.
   */
  private void drawMessageIcons() {
    if (messageKind >= 0)
      clearScreen(16768519);
    if ((getFlag(34) & 0xf) == 15) {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      int centerX = canvasWidth / 2;
      int y = canvasHeight * 5 / 100;
      // getText resets the marquee position
      int saveMarquee = marqueeIndex;
      drawText(graphics, getText(23), centerX, y, 13527808, font);
      marqueeIndex = saveMarquee;
      font = null;
      System.gc();
    }
    int centerX = playX + 64;
    int centerY = playY + 64;
    if (messageKind > 0) {
      int keys = getFlag(34);
      if ((keys & 1) != 0)
        drawSprite(13, centerX - 4, centerY - 10, 0);
      if ((keys & 2) != 0)
        drawSprite(14, centerX + 5, centerY - 10, 0);
      if ((keys & 4) != 0)
        drawSprite(15, centerX - 3, centerY, 0);
      if ((keys & 8) != 0)
        drawSprite(16, centerX + 4, centerY, 0);
    }
    if (messageKind == 0)
      drawSprite(12, centerX, centerY, 0);
  }

  /**
   * Bar spans 90% of the view width from a 5% inset; the fill is (width - 3) * percent / 100, so a
   * 115-px bar at 50% fills 56 px.
   */
  private void drawLoadBar(int percent) {
    int width = viewWidth * 90 / 100;
    int x = viewX + viewWidth * 5 / 100;
    int y = canvasHeight - 9 - 5;
    graphics.setColor(16777215);
    graphics.fillRect(x, y, width, 9);
    graphics.setColor(0);
    graphics.drawRect(x, y, width, 9);
    graphics.setColor(255);
    graphics.fillRect(x + 2, y + 2, (width - 3) * percent / 100, 6);
  }

  /**
   * Shows two choices with "> <" around selection 0 or 1; up or down (mask 5) toggles it after
   * drawing, so the change shows next frame. handleMenuInput acts on the choice.
   */
  private void drawOptionsScreen() {
    clearScreen(16768519);
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int centerX = canvasWidth / 2;
    int y = canvasHeight * 5 / 100;
    drawText(graphics, getText(19), centerX, y, 13527808, font);
    y = canvasHeight / 3;
    String str = getText(20);
    if (selection == 0)
      str = "> " + str + " <";
    drawText(graphics, str, centerX, y, 6490268, font);
    y = canvasHeight / 3 * 2;
    String str1 = getText(21);
    if (selection == 1)
      str1 = "> " + str1 + " <";
    drawText(graphics, str1, centerX, y, 6490268, font);
    font = null;
    System.gc();
    if ((keyState & 5) != 0) {
      selection ^= 1;
      clearKeyState();
    }
  }

  private static void closeStream(InputStream stream) {
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Names here have no leading slash, so they resolve relative to this class's package; a missing
   * resource gives null.
   */
  private InputStream openResource(String resName) {
    return getClass().getResourceAsStream(resName);
  }

  /**
   * Returns the next byte as signed; end of stream and read errors both come back as -1.
   */
  private static byte readByte(InputStream stream) {
    try {
      return (byte) stream.read();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Reads count bytes one by one through readByte; callers ignore the result.
   */
  private int readBytes(InputStream stream, byte[] buffer, int offset, int count) {
    try {
      for (int i = 0; i < count; i++)
        buffer[offset + i] = readByte(stream);
      return -1;
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * Little-endian 16-bit value with an unsigned low byte and a signed high byte: 0xFF 0x7F gives
   * 32767, 0x00 0x80 gives -32768.
   */
  private int readShort(InputStream stream) {
    return unsigned(readByte(stream)) + 256 * readByte(stream);
  }

  /**
   * Reads byteCount / 2 little-endian shorts.
   */
  private int readShorts(InputStream stream, short[] buffer, int byteCount) {
    int count = byteCount >> 1;
    try {
      for (int j = 0; j < count; j++) {
        buffer[j] = (short) unsigned(readByte(stream));
        buffer[j] += unsigned(readByte(stream)) << 8;
      }
      return -1;
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * InputStream.skip may skip fewer bytes than asked; the count actually skipped is returned.
   */
  private static int skipBytes(InputStream stream, int count) {
    try {
      return (int) stream.skip(count);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * 3 matches Sound.SOUND_UNINITIALIZED, so without a Sound object paint treats music as not
   * playing.
   */
  private int getSoundState() {
    if (sound != null)
      return sound.getState();
    return 3;
  }

  /**
   * Loads /z/<name>.png and stores its size in imageWidth and imageHeight; returns null on
   * failure.
   */
  private Image loadImage(String resName) {
    try {
      Image image = Image.createImage("/z/" + resName + ".png");
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      return image;
    } catch (Exception e) {
      System.out.println("LoadingImage error:" + resName);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Decodes /z/<name>.png by drawing it into a mutable image and reading it back with
   * DirectGraphics.getPixels in 444 RGB form. Every pixel not equal to transparentColor then gets
   * 0xF000 as opaque alpha for the 4444 draw calls, leaving that one colour transparent; -1 skips
   * this. Returns null when loading failed. The result size is in imageWidth and imageHeight.
   */
  private short[] loadPixels(String resName, short transparentColor) {
    System.out.println("Loading Image:" + resName);
    short pixels[] = null;
    try {
      Image srcImage = Image.createImage("/z/" + resName + ".png");
      imageWidth = srcImage.getWidth();
      imageHeight = srcImage.getHeight();
      Image bufImage = Image.createImage(imageWidth, imageHeight);
      Graphics g = bufImage.getGraphics();
      g.drawImage(srcImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      System.gc();
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      pixels = new short[imageWidth * imageHeight];
      dg.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, 444);
      System.gc();
      if (transparentColor != -1) {
        int count = imageWidth * imageHeight;
        for (int i = 0; i < count; i++)
          if (pixels[i] != transparentColor)
            pixels[i] |= 0xf000;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.gc();
    return pixels;
  }

  /**
   * Slides the score, health and item icons in from the top while each timer runs (60 frames from
   * resetHudTimers or an event), then out to -20. There the timer parks at -99 and the icon stops
   * drawing. Health picks sprite 52 + min(health / 33, 2): 100 gives 54, 50 gives 53, 20 gives 52.
   */
  private void drawHudCounters() {
    if (scoreTimer != -99) {
      scoreTimer--;
      if (scoreTimer >= 0) {
        if (scoreIconY < 10)
          scoreIconY++;
      } else if (scoreIconY > -20) {
        scoreIconY--;
      } else {
        scoreTimer = -99;
      }
      int score = readInt(52);
      // While flag 36 is above 3 the score reads 0.
      if (getFlag(36) > 3)
        score = 0;
      drawSprite(1, playX + 7, scoreIconY + playY, 0);
      int hundreds = score / 100;
      // The score always shows three digits, leading zeros included, unlike drawNumber.
      drawSprite(98 + hundreds, playX + 7 + 9, scoreIconY + playY, 0);
      drawSprite(98 + (score - hundreds * 100) / 10, playX + 7 + 9 + 7, scoreIconY + playY, 0);
      drawSprite(98 + score % 10, playX + 7 + 9 + 7 + 7, scoreIconY + playY, 0);
    }
    if (healthTimer != -99) {
      healthTimer--;
      if (healthTimer >= 0) {
        if (healthIconY < 10)
          healthIconY++;
      } else if (healthIconY > -20) {
        healthIconY--;
      } else {
        healthTimer = -99;
      }
      int i = getFlag(51) / 33;
      if (i > 2)
        i = 2;
      drawSprite(52 + i, playX + 118, healthIconY + playY, 0);
    }
    if (itemTimer != -99) {
      itemTimer--;
      if (itemTimer >= 0) {
        if (itemIconY < 10)
          itemIconY++;
      } else if (itemIconY > -20) {
        itemIconY--;
      } else {
        itemTimer = -99;
      }
      // One icon per bit 1, 2 and 4 of flag 46, 13 px apart.
      int items = getFlag(46);
      if ((items & 1) != 0)
        drawSprite(3, playX + 64 - 5, itemIconY + playY, 0);
      if ((items & 2) != 0)
        drawSprite(4, playX + 64 - 5 + 13, itemIconY + playY, 0);
      if ((items & 4) != 0)
        drawSprite(5, playX + 64 - 5 + 13 + 13, itemIconY + playY, 0);
    }
  }

  /**
   * Shows all three HUD groups in place for 60 frames.
   */
  private void resetHudTimers() {
    itemIconY = 10;
    healthIconY = 10;
    scoreIconY = 10;
    itemTimer = 60;
    healthTimer = 60;
    scoreTimer = 60;
  }

  /**
   * Creates the one Sound object and a table for clipCount clips; nothing happens when loops *
   * clipCount is zero or negative, and loops is used for nothing else. The Sound starts as a tone
   * and is re-initialised with clip data by playSound.
   */
  private void setupSounds(int loops, int clipCount) {
    if (loops * clipCount <= 0)
      return;
    if (sound == null)
      sound = new Sound(100, 100L);
    if (soundClips == null)
      soundClips = new byte[clipCount][];
    soundClipCount = clipCount;
    currentClip = -1;
  }

  private void releaseSplashImages() {
    splash1 = null;
    splash2 = null;
    splash3 = null;
    System.gc();
  }

  /**
   * Called every frame by states 1-3. Returns true when fire or key -6 (mask 0x110) was pressed or
   * the time passed waitMs; otherwise draws splash t centred in the view and returns false.
   */
  private boolean showSplash(long waitMs, int t) {
    if ((keyState & 0x110) != 0) {
      clearKeyState();
      return true;
    }
    if (System.currentTimeMillis() > waitMs)
      return true;
    clearScreen(16777215);
    if (t == 1) {
      int x = viewX + (viewWidth - splash1.getWidth()) / 2;
      int y = viewY + (viewHeight - splash1.getHeight()) / 2;
      graphics.drawImage(splash1, x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (t == 2) {
      int x = viewX + (viewWidth - splash2.getWidth()) / 2;
      int y = viewY + (viewHeight - splash2.getHeight()) / 2;
      graphics.drawImage(splash2, x, y, Graphics.TOP | Graphics.LEFT);
    }
    if (t == 3) {
      int x = viewX + (viewWidth - splash3.getWidth()) / 2;
      int y = viewY + (viewHeight - splash3.getHeight()) / 2;
      graphics.drawImage(splash3, x, y, Graphics.TOP | Graphics.LEFT);
    }
    return false;
  }

  private void clearKeyState() {
    keyState = 0;
  }

  /**
   * Overlay keys during a level. From play, pound or key -7 opens status (1) and star or key -6
   * opens options (2) with selection 1. Fire, star, pound or key -6 then close status, leave the
   * level from options on selection 0 (state 80) or resume otherwise, record the score on game
   * over, and go to state 70 from mode 16. Key -7 returns to play from every mode but 4, 8 and 16.
   */
  private void handleMenuInput() {
    int keys = keyState;
    if ((keys & 0x280) != 0 && screenMode == 0) {
      screenMode = 1;
      clearKeyState();
      // keys is zeroed so the press that opened a screen does not also confirm it below.
      keys = 0;
    }
    if ((keys & 0x120) != 0 && screenMode == 0) {
      screenMode = 2;
      clearKeyState();
      selection = 1;
      keys = 0;
    }
    if ((keys & 0x1b0) != 0) {
      if (screenMode == 1) {
        screenMode = 0;
        clearKeyState();
      }
      if (screenMode == 2) {
        if (selection == 0) {
          state = 80;
        } else {
          screenMode = 0;
        }
        clearKeyState();
      }
      // Reloads the stored save over the in-memory progress, adds the percentage to the high-score
      // table and leaves the level; mode -1 keeps this from running again.
      if (screenMode == 4) {
        int percent = readInt(52) * 100 / 500;
        loadRecord("sav", 0);
        recordScore(percent, playerName);
        state = 80;
        clearKeyState();
        screenMode = -1;
      }
      if (screenMode == 16) {
        state = 70;
        clearKeyState();
      }
    }
    if ((keys & 0x200) != 0 && screenMode != 4 && screenMode != 8 && screenMode != 16) {
      screenMode = 0;
      clearKeyState();
    }
  }

  /**
   * Replaces keyState with the new key's bit, so a second key overrides the first.
   */
  private int setKeyPressed(int key) {
    keyState = keyMask(key);
    return keyState;
  }

  /**
   * Clears only this key's bit (65535 minus its mask) and forgets lastKey.
   */
  private int setKeyReleased(int key) {
    keyState &= 65535 - keyMask(key);
    lastKey = 0;
    return keyState;
  }

  private int swapKeyState(int key) {
    int r = keyState;
    keyState = key;
    return r;
  }

  /**
   * Maps a key code to its keyState bit and records it in lastKey; unknown codes give 0. Arrow and
   * number keys share bits, e.g. -1 and KEY_NUM2 both give 1.
   */
  private int keyMask(int k) {
    int desiredState = 0;
    lastKey = k;
    switch (k) {
    case -7:
      desiredState = 0x200;
      break;
    case -6:
      desiredState = 0x100;
      break;
    case -4:
    case KEY_NUM6:
      desiredState = 0x2;
      break;
    case -3:
    case KEY_NUM4:
      desiredState = 0x8;
      break;
    case -2:
    case KEY_NUM8:
      desiredState = 0x4;
      break;
    case -1:
    case KEY_NUM2:
      desiredState = 0x1;
      break;
    case 8:
    case KEY_NUM5:
      desiredState = 0x10;
      break;
    case KEY_POUND:
      desiredState = 0x80;
      break;
    case KEY_STAR:
      desiredState = 0x20;
      break;
    case KEY_NUM1:
      desiredState = 0x1000;
      break;
    case KEY_NUM3:
      desiredState = 0x2000;
      break;
    default:
      break;
    }
    return desiredState;
  }

  private void clearPressedKeys() {
    lastKey = 0;
  }

  /**
   * Reads size bytes of clip data from a stream shared by all clips, so calls must follow the
   * file's order. Slots at or past soundClipCount are ignored without reading.
   */
  private void setupSoundClip(int soundNum, InputStream resStream, int size) throws IOException {
    if (soundNum >= soundClipCount)
      return;
    if (soundClips[soundNum] != null)
      releaseSoundClip(soundNum);
    soundClips[soundNum] = new byte[size];
    resStream.read(soundClips[soundNum], 0, size);
  }

  /**
   * Type 14 shot: moves paramA on x and paramC on z each frame and counts paramB down; once hit or
   * once paramB is negative it switches to animation 50. With paramB 20 that happens on the 22nd
   * frame.
   */
  private void updateEntityShot(int i) {
    if ((entityFlags[i] & 8) != 0 || entityParamB[i] < 0)
      setAnimation(i, 50);
    entityX[i] += entityParamA[i];
    entityZ[i] += entityParamC[i];
    entityParamB[i]--;
  }

  /**
   * Type 27: when touched it is removed, flag 35 becomes 2, and message kind 0 shows with a sound.
   */
  private void updateEntityTrigger(int i) {
    if ((entityFlags[i] & 8) != 0) {
      removeEntity(i);
      setFlag(35, 2);
      showMessage(0);
      playSound((byte) 1, volumeLevels[volumeIndex], 1);
    }
  }

  /**
   * Type 36 pop-up from collectEntity: paramB is a vertical speed added to y, paramC a count of
   * arcs. Starting at -5 and 3, paramB rises to 6, then paramC drops and paramB restarts at -5;
   * the third time paramC reaches 0 and the entity is removed. z grows by 1 each frame.
   */
  private void updateEntityBounce(int i) {
    entityParamB[i]++;
    if (entityParamB[i] > 5) {
      entityParamC[i]--;
      if (entityParamC[i] == 0) {
        removeEntity(i);
        return;
      }
      entityParamB[i] = -5;
    }
    entityY[i] += entityParamB[i];
    entityZ[i]++;
  }

  /**
   * Types 7-9: checkEntityCollision marks them only when the matching item bit is held, and then
   * they are collected.
   */
  private void updateEntityHit(int i) {
    if ((entityFlags[i] & 8) != 0) {
      collectEntity(i);
    }
  }

  /**
   * Types 10-12. Once hit, type 12 is removed and the others collected. Type 12 stands in
   * animation 12 until the player enters the box entity in its paramB, then faces the player and
   * switches to 31; in 31 it walks every frame and no longer checks the box.
   */
  private void updateEntityChase(int i) {
    if ((entityFlags[i] & 8) != 0) {
      if (entityType[i] == 12) {
        removeEntity(i);
      } else {
        collectEntity(i);
      }
    }
    if (entityType[i] == 12) {
      if (entityAnim[i] == 31) {
        moveEntity(i, 1, 1);
        return;
      }
      if (isEntityOverlapping(player, entityParamB[i])) {
        if (entityX[player] > entityX[i]) {
          entityFlags[i] &= 0xfb;
        } else {
          entityFlags[i] |= 4;
        }
        setAnimation(i, 31);
        return;
      }
      setAnimation(i, 12);
    }
  }

  /**
   * Type 2: collected when touched. While the follower targets the player, a type 2 within 40 *
   * health / 100 on every axis (40 at full health, 20 at 50) becomes its target, with paramB -1 so
   * the follower re-aims next frame. While targeted, it is marked touched once the follower stops
   * moving, and the follower's timer is held at 3.
   */
  private void updateEntityDetect(int i) {
    if ((entityFlags[i] & 8) != 0) {
      collectEntity(i);
    }
    if (entityParamA[follower] == player) {
      int r = 40 * getFlag(51) / 100;
      int dx;
      int dz;
      int dy;
      if ((dx = entityX[player] - entityX[i]) < r && dx > -r && (dz = entityZ[player] - entityZ[i]) < r && dz > -r
          && (dy = entityY[player] - entityY[i]) < r && dy > -r) {
        entityParamA[follower] = (byte) i;
        entityParamB[follower] = -1;
        return;
      }
    } else if (entityParamA[follower] == i) {
      if (followerSteps == 0)
        entityFlags[i] |= 8;
      entityParamB[follower] = 3;
    }
  }

  /**
   * Type 39, the shot: outside animation 52 it is shown and moves paramA on x and paramC on z;
   * animation 52 is the idle state, hidden by flag 2.
   */
  private void updateEntityProjectile(int i) {
    if (entityAnim[i] != 52) {
      entityFlags[i] &= 0xfd;
      entityX[i] += entityParamA[i];
      entityZ[i] += entityParamC[i];
      return;
    }
    entityFlags[i] |= 2;
  }

  /**
   * Type 22. Outside animations 22 and 35 it takes one moveEntity step, copies its flags into
   * paramA and picks animation 36 or 37 by its z facing. In 22 or 35 it moves one unit along the
   * direction captured in paramA rather than its current flags.
   */
  private void updateEntityPatrol(int i) {
    if (entityAnim[i] != 22 && entityAnim[i] != 35) {
      moveEntity(i, 0, 0);
      entityParamA[i] = entityFlags[i];
      if ((entityFlags[i] & 0x20) == 0)
        setAnimation(i, 36);
      else
        setAnimation(i, 37);
    } else {
      if ((entityParamA[i] & 0x20) != 0)
        entityZ[i]--;
      else
        entityZ[i]++;
      if ((entityParamA[i] & 4) != 0)
        entityX[i]--;
      else
        entityX[i]++;
      checkDefeated(i);
    }
    checkDefeated(i);
  }

  /**
   * Type 21: walks one unit on x and z per frame, bouncing inside its box entity (see moveEntity),
   * with animation 21 or 28 by z facing until defeated.
   */
  private void updateEntityWalker(int i) {
    moveEntity(i, 1, 1);
    if ((entityFlags[i] & 0x20) == 0)
      setAnimation(i, 21);
    else
      setAnimation(i, 28);
    checkDefeated(i);
  }

  /**
   * Type 26: walks like type 21; when defeated it leaves a type 37 entity with animation 34 at its
   * spot, which heals when touched.
   */
  private void updateEntitySpawn(int i) {
    moveEntity(i, 1, 1);
    if ((entityFlags[i] & 0x20) == 0)
      setAnimation(i, 26);
    else
      setAnimation(i, 40);
    if (checkDefeated(i)) {
      int j = findFreeEntity(0);
      entityX[j] = entityX[i];
      entityY[j] = entityY[i];
      entityZ[j] = entityZ[i];
      entityType[j] = 37;
      entityFlags[j] = 0;
      setAnimation(j, 34);
      runEntityScript(j);
    }
  }

  /**
   * Type 20: moves every other frame and carries a type 35 entity (animation 41), made on the
   * first update and kept at its position, with its slot in paramA (spawnEntity starts it at -1).
   * When touched and the slot in paramC does not hold a type 34, it clears its touch flag and
   * makes a type 34 (animation 42), storing that slot in paramC. paramC starts at 0.
   */
  private void updateEntityChild(int i) {
    if ((frameCounter & 1) == 0)
      moveEntity(i, 1, 1);
    int j;
    if (entityParamA[i] == -1) {
      j = findFreeEntity(0);
      entityType[j] = 35;
      entityFlags[j] = 0;
      setAnimation(j, 41);
      runEntityScript(j);
      entityParamA[i] = (byte) j;
    } else {
      j = entityParamA[i];
    }
    entityX[j] = entityX[i];
    entityY[j] = entityY[i];
    entityZ[j] = entityZ[i];
    if ((entityFlags[i] & 8) != 0 && entityType[entityParamC[i]] != 34) {
      entityFlags[i] &= 0xf7;
      int k = findFreeEntity(0);
      entityX[k] = entityX[i];
      entityY[k] = entityY[i];
      entityZ[k] = entityZ[i];
      entityType[k] = 34;
      entityFlags[k] = 0;
      setAnimation(k, 42);
      runEntityScript(k);
      entityParamC[i] = (byte) k;
    }
  }

  /**
   * Once flag 8 is set, turns the entity into type 38 with animation 32 and returns true;
   * updateEntities has no case for 38, so it only animates after that.
   */
  private boolean checkDefeated(int i) {
    if ((entityFlags[i] & 8) != 0) {
      setAnimation(i, 32);
      entityType[i] = 38;
      return true;
    }
    return false;
  }

  /**
   * Takes amount from paramC (hit points) unless the entity's timer runs; the 25-frame timer is
   * counted down and blinked by drawEntities. At 0 or below it sets flag 8 instead. With paramC 2
   * and power 1, a first hit leaves 1 and starts the timer; a hit after it ends defeats it.
   */
  private void damageEntity(int entity, int amount) {
    if (entityTimer[entity] == 0) {
      entityParamC[entity] -= amount;
      if (entityParamC[entity] <= 0) {
        entityFlags[entity] |= 8;
        return;
      }
      entityTimer[entity] = 25;
    }
  }

  /**
   * Moves by xbase and zbase, negated by facing bits 4 and 0x20, then flips those bits where the
   * entity left the box of the entity in its paramB, so it bounces around inside that box.
   */
  private void moveEntity(int entity, int xbase, int zbase) {
    int dx = xbase;
    int dz = zbase;
    if ((entityFlags[entity] & 0x20) != 0) {
      dz = -dz;
    }
    if ((entityFlags[entity] & 4) != 0) {
      dx = -dx;
    }
    entityX[entity] += dx;
    entityZ[entity] += dz;
    faceEntityX(entity);
    faceEntityY(entity);
  }

  /**
   * Type 37: when touched it is removed and health rises by 50, capped at 100 (70 becomes 100).
   */
  private void updateEntityReward(int i) {
    if ((entityFlags[i] & 8) != 0) {
      removeEntity(i);
      int health = getFlag(51);
      health += 50;
      if (health > 100)
        health = 100;
      setFlag(51, health);
      playSound((byte) 1, volumeLevels[volumeIndex], 1);
      healthTimer = 60;
    }
  }

  /**
   * Types 15, 16 and 3 talk. On touch with no dialog open, a progress flag (35, 36, or 38 +
   * paramC) picks the text and may advance, and dialogEntity becomes this slot. After the player
   * dismisses it (dialogEntity -1) the touch flag is cleared and a stage may complete. At progress
   * 4 the next touch removes the entity with a reward.
   */
  private void updateEntityNpc(int entity) {
    byte type = entityType[entity];
    // Flag 35: 0 goes to 1 on first talk; after the type 27 trigger sets 2, talking sets 3 and
    // closing that dialog sets 4 and changes the level blocks; the next touch sets 5 and shows
    // piece message 1.
    if (type == 15 && (entityFlags[entity] & 8) != 0) {
      int progress = getFlag(35);
      if (dialogEntity == 0) {
        if (progress == 0) {
          dialogText = getText(31);
          setFlag(35, 1);
        }
        if (progress == 1) {
          dialogText = getText(32);
        }
        if (progress == 2) {
          dialogText = getText(24) + " " + getText(33) + " " + getText(51);
          setFlag(35, 3);
        }
        if (progress == 4) {
          setFlag(35, 5);
          showMessage(1);
          playSound((byte) 1, volumeLevels[volumeIndex], 1);
          removeEntity(entity);
          return;
        }
        dialogTitle = getText(30);
        dialogEntity = entity;
        marqueeX = 128;
        clearKeyState();
        clearPressedKeys();
      }
      if (dialogEntity == -1) {
        entityFlags[entity] &= 0xf7;
        dialogEntity = 0;
        if (progress == 3) {
          setAnimation(entity, 13);
          setFlag(35, 4);
          // Bit 2 of the level state selects a block patch in applyLevelDecor; the visible rows
          // are redrawn so the change shows at once.
          setFlag(10 + level, getFlag(10 + level) | 2);
          applyLevelDecor();
          redrawViewRows();
        }
      }
    }
    // Flag 36 follows the same steps; collectEntity sets it to 2 when the score reaches 500, and
    // step 3 to 4 brings the score HUD in.
    if (type == 16 && (entityFlags[entity] & 8) != 0) {
      int progress = getFlag(36);
      if (dialogEntity == 0) {
        int textId = 38;
        if (progress == 0) {
          textId = 39;
          setFlag(36, 1);
        }
        if (progress == 1) {
          textId = 40;
        }
        if (progress == 2) {
          textId = 41;
          setFlag(36, 3);
        }
        if (progress == 4) {
          setFlag(36, 5);
          showMessage(2);
          playSound((byte) 1, volumeLevels[volumeIndex], 1);
          removeEntity(entity);
          return;
        }
        dialogTitle = getText(38);
        dialogEntity = entity;
        dialogText = getText(textId);
        marqueeX = 128;
        clearKeyState();
        clearPressedKeys();
      }
      if (dialogEntity == -1) {
        entityFlags[entity] &= 0xf7;
        dialogEntity = 0;
        if (progress == 3) {
          setAnimation(entity, 43);
          setFlag(36, 4);
          scoreTimer = 60;
        }
      }
    }
    // Item state in flag 38 + paramC: 0 or 3 gives a description with animation 18. After closing
    // at 3, items 3, 4 and 6 apply their effect and go to 5 at once; the others go to 4 with their
    // own animation. Either way this level's item count grows. At 4 the next touch grants items 0,
    // 2 and 5 as bits 2, 1 and 4 of flag 46 and item 1 as message 4, then removes it.
    if (type == 3) {
      byte itemNo = entityParamC[entity];
      if ((entityFlags[entity] & 8) != 0) {
        int progress = getFlag(38 + itemNo);
        if (dialogEntity == 0) {
          if (progress == 0 || progress == 3) {
            setAnimation(entity, 18);
            setFlag(38 + itemNo, 3);
            dialogText = getText(24) + " ";
            if (itemNo == 0) {
              dialogText += getText(48);
            }
            if (itemNo == 2) {
              dialogText += getText(47);
            }
            if (itemNo == 3) {
              dialogText += getText(43);
            }
            if (itemNo == 4) {
              dialogText += getText(44);
            }
            if (itemNo == 5) {
              dialogText += getText(49);
            }
            if (itemNo == 6) {
              dialogText += getText(51);
            }
          }
          if (progress == 4) {
            if (itemNo == 0) {
              orFlag(46, 2);
              itemTimer = 60;
            }
            if (itemNo == 1) {
              showMessage(4);
            }
            if (itemNo == 2) {
              orFlag(46, 1);
              itemTimer = 60;
            }
            if (itemNo == 5) {
              orFlag(46, 4);
              itemTimer = 60;
            }
            setFlag(38 + itemNo, 5);
            removeEntity(entity);
            playSound((byte) 1, volumeLevels[volumeIndex], 1);
            return;
          }
          dialogEntity = entity;
          dialogTitle = getText(42);
          marqueeX = 128;
          clearKeyState();
          clearPressedKeys();
        }
        if (dialogEntity == -1) {
          entityFlags[entity] &= 0xf7;
          dialogEntity = 0;
          if (progress == 3) {
            if (itemNo == 3) {
              setFlag(49, 1);
              setFlag(38 + itemNo, 5);
              removeEntity(entity);
              setFlag(26 + level, getFlag(26 + level) + 1);
              playSound((byte) 1, volumeLevels[volumeIndex], 1);
              return;
            }
            if (itemNo == 4) {
              canHighJump = 1;
              setFlag(47, 1);
              setFlag(38 + itemNo, 5);
              removeEntity(entity);
              setFlag(26 + level, getFlag(26 + level) + 1);
              playSound((byte) 1, volumeLevels[volumeIndex], 1);
              return;
            }
            if (itemNo == 6) {
              setFlag(10, getFlag(10) | 2);
              setFlag(38 + itemNo, 5);
              removeEntity(entity);
              setFlag(26 + level, getFlag(26 + level) + 1);
              playSound((byte) 1, volumeLevels[volumeIndex], 1);
              return;
            }
            if (itemNo == 0) {
              setAnimation(entity, 5);
            }
            if (itemNo == 1) {
              setAnimation(entity, 44);
            }
            if (itemNo == 2) {
              setAnimation(entity, 4);
            }
            if (itemNo == 5) {
              setAnimation(entity, 6);
            }
            setFlag(38 + itemNo, 4);
            setFlag(26 + level, getFlag(26 + level) + 1);
          }
        }
      }
    }
  }

  private void updateEntityBlock(int i) {
    if (entityAnim[i] == 51) {
      moveEntity(i, 1, 1);
    }
    checkDefeated(i);
  }

  /**
   * Player update for one frame: game over at health 0, respawn, facing a speaker, door arrival,
   * jump and fall progress, key handling, then collision and the move itself. Animations as used
   * here: 0/53 standing, 54/55 walking, 56/57 dashing, 58/59 started by fire, 64/65 started by a
   * second fire, 60/61 falling, 52 hidden, 62/63 door states.
   */
  private void updateEntityMovement(int i) {
    int keys = keyState;
    // mapX and mapY start at the player's map position so moveCollision can add the step.
    mapX = entityX[i] - entityZ[i];
    mapY = (entityX[i] + entityZ[i] >> 1) + entityY[i] + mapHeight;
    moveZ = 0;
    moveY = 0;
    moveX = 0;
    byte anim = entityAnim[i];
    if (getFlag(51) == 0) {
      screenMode = 4;
      clearKeyState();
      clearPressedKeys();
      return;
    }
    // Respawn waits for the 16-frame timer set when it began, then puts the player at the point
    // saved in bytes 54-58.
    if (respawning != 0) {
      if (entityTimer[i] != 0) {
        return;
      }
      clearKeyState();
      clearPressedKeys();
      respawning = 0;
      entityX[i] = readInt(54);
      entityY[i] = readInt(56);
      entityZ[i] = readInt(58);
      currentDoor = -1;
      setAnimation(i, 0);
      return;
    }
    // During talk the player faces the speaker and stands; facing is set to match for the next
    // move.
    if (dialogEntity > 0) {
      entityFlags[i] &= 0xfb;
      if (entityX[i] > entityX[dialogEntity]) {
        entityFlags[i] |= 4;
      }
      int standAnim = 0;
      facing = 2;
      if ((entityFlags[i] & 4) != 0)
        facing = 4;
      if (entityZ[i] > entityZ[dialogEntity]) {
        standAnim = 53;
        facing = 1;
        if ((entityFlags[i] & 4) != 0)
          facing = 8;
      }
      setAnimation(i, standAnim);
      airHeight = 0;
      jumpHeight = 0;
      dashTimer = 0;
      return;
    }
    // After a door: targetDoor -1 does nothing, the same level moves the player to the saved exit
    // and recentres the camera, another level leaves through state 70.
    if (anim == 52) {
      if (targetDoor < 0)
        anim = 0;
      else if (targetDoor == level) {
        entityX[i] = doorX;
        entityY[i] = doorY;
        entityZ[i] = doorZ;
        entityFlags[i] &= 0xfd;
        facing = 2;
        if ((entityFlags[i] & 4) != 0)
          facing = 4;
        toScreen(entityX[player], entityY[player], entityZ[player]);
        centerCamera(screenPosX, screenPosY);
        anim = 62;
        targetDoor = -1;
      } else {
        state = 70;
      }
    }
    // Falling: speed grows by 1 per frame up to 4 and adds to jumpHeight; when it passes airHeight
    // the player lands, 60 becoming 53 and 61 becoming 0.
    if (anim == 60 || anim == 61) {
      fallSpeed++;
      if (fallSpeed > 4)
        fallSpeed = 4;
      jumpHeight += fallSpeed;
      if (airHeight < jumpHeight) {
        if (anim == 60)
          anim = 53;
        if (anim == 61)
          anim = 0;
        airHeight = 0;
        jumpHeight = 0;
      }
    }
    // jumpHeight grows by 1 every 8 frames in 64/65.
    if (anim == 64 || anim == 65) {
      if ((frameCounter & 7) == 0) {
        jumpHeight++;
      }
      if (airHeight < jumpHeight) {
        if (anim == 64)
          anim = 53;
        if (anim == 65)
          anim = 0;
        airHeight = 0;
        jumpHeight = 0;
      }
    }
    // In the air, direction keys only turn the player; setAnimTransition keeps the position within
    // the script, so the jump goes on from the same step.
    if (anim == 58 || anim == 59 || anim == 64 || anim == 65 || anim == 60 || anim == 61) {
      byte turned = anim;
      if ((keys & 2) != 0) {
        entityFlags[i] &= 0xfb;
        facing = 2;
        if (anim == 59)
          turned = 58;
        if (anim == 61)
          turned = 60;
        if (anim == 65)
          turned = 64;
      }
      if ((keys & 8) != 0) {
        entityFlags[i] |= 4;
        facing = 8;
        if (anim == 58)
          turned = 59;
        if (anim == 60)
          turned = 61;
        if (anim == 64)
          turned = 65;
      }
      if ((keys & 1) != 0) {
        entityFlags[i] &= 0xfb;
        facing = 1;
        if (anim == 58)
          turned = 59;
        if (anim == 60)
          turned = 61;
        if (anim == 64)
          turned = 65;
      }
      if ((keys & 4) != 0) {
        entityFlags[i] |= 4;
        facing = 4;
        if (anim == 59)
          turned = 58;
        if (anim == 61)
          turned = 60;
        if (anim == 65)
          turned = 64;
      }
      if (turned != anim) {
        anim = turned;
        setAnimTransition(i, anim);
      }
      // A second fire upgrades 58/59 to 64/65 when the current frame has flag bit 2 and high jump
      // is unlocked; during 64/65 it drops them to 60/61.
      if ((keys & 0x10) != 0 && (playerFrameFlags & 2) != 0 && canHighJump != 0) {
        if (anim == 64)
          anim = 60;
        if (anim == 65)
          anim = 61;
        if (anim == 58)
          anim = 64;
        if (anim == 59)
          anim = 65;
        clearKeyState();
        clearPressedKeys();
        keys = 0;
      }
    }
    // On the ground, direction keys pick a walk animation and a 2-unit step; with no key, a
    // running dash keeps the facing direction.
    if (anim == 0 || anim == 53 || anim == 55 || anim == 54 || anim == 56 || anim == 57) {
      if (keys == 0 && dashTimer != 0)
        keys = facing;
      if ((keys & 2) != 0) {
        entityFlags[i] &= 0xfb;
        anim = 55;
        moveX = 2;
        facing = 2;
      }
      if ((keys & 8) != 0) {
        entityFlags[i] |= 4;
        anim = 54;
        moveX = -2;
        facing = 8;
      }
      if ((keys & 1) != 0) {
        entityFlags[i] &= 0xfb;
        anim = 54;
        moveZ = -2;
        facing = 1;
      }
      if ((keys & 4) != 0) {
        entityFlags[i] |= 4;
        anim = 55;
        moveZ = 2;
        facing = 4;
      }
      if (keys == 0) {
        if (facing != 2 && facing != 4) {
          anim = 53;
        } else {
          anim = 0;
        }
      }
      // Fire starts 58 or 59 by facing, with mirroring set by bit 4 here, and resets fall speed.
      if ((keys & 0x10) != 0) {
        if (facing == 8) {
          entityFlags[i] |= 4;
          anim = 59;
        }
        if (facing == 1) {
          entityFlags[i] &= 0xfb;
          anim = 59;
        }
        if (facing == 4) {
          entityFlags[i] |= 4;
          anim = 58;
        }
        if (facing == 2) {
          entityFlags[i] &= 0xfb;
          anim = 58;
        }
        fallSpeed = 0;
      }
      // Key 1 starts an 8-frame dash if none is running.
      if ((keys & 0x1000) != 0) {
        if (dashTimer == 0) {
          dashTimer = 8;
        }
        clearKeyState();
      }
      // Key 3 fires only when the shot is idle and no dash runs. Power is 1 plus flag 49; the shot
      // appears 14 units ahead and 9 up and moves by power per frame along the facing axis, with
      // animation 46/47 at power 1 and 38/39 otherwise.
      if ((keys & 0x2000) != 0 && entityAnim[projectile] == 52 && dashTimer == 0) {
        projectilePower = getFlag(49) + 1;
        entityParamA[projectile] = 0;
        entityParamC[projectile] = 0;
        entityFlags[projectile] &= 0xfd;
        int shotAnim = 52;
        if (facing == 2) {
          entityX[projectile] = entityX[i] + 14;
          entityY[projectile] = entityY[i] - 9;
          entityZ[projectile] = entityZ[i];
          entityParamA[projectile] = (byte) projectilePower;
          entityFlags[projectile] &= 0xfb;
          shotAnim = 38;
          if (projectilePower == 1) {
            shotAnim = 46;
          }
        }
        if (facing == 4) {
          entityX[projectile] = entityX[i];
          entityY[projectile] = entityY[i] - 9;
          entityZ[projectile] = entityZ[i] + 14;
          entityParamC[projectile] = (byte) projectilePower;
          entityFlags[projectile] |= 4;
          shotAnim = 38;
          if (projectilePower == 1) {
            shotAnim = 46;
          }
        }
        if (facing == 8) {
          entityX[projectile] = entityX[i] - 14;
          entityY[projectile] = entityY[i] - 9;
          entityZ[projectile] = entityZ[i];
          entityParamA[projectile] = (byte) -projectilePower;
          entityFlags[projectile] |= 4;
          shotAnim = 39;
          if (projectilePower == 1) {
            shotAnim = 47;
          }
        }
        if (facing == 1) {
          entityX[projectile] = entityX[i];
          entityY[projectile] = entityY[i] - 9;
          entityZ[projectile] = entityZ[i] - 14;
          entityParamC[projectile] = (byte) -projectilePower;
          entityFlags[projectile] &= 0xfb;
          shotAnim = 39;
          if (projectilePower == 1) {
            shotAnim = 47;
          }
        }
        setAnimation(projectile, shotAnim);
        clearKeyState();
        clearPressedKeys();
      }
    }
    // While dashing, walk animations 55 and 54 become 56 and 57.
    if (dashTimer != 0) {
      dashTimer--;
      if (anim == 55) {
        anim = 56;
      }
      if (anim == 54) {
        anim = 57;
      }
    }
    // 56, 58, 60 and 64 move +2 on x, or +2 on z when mirrored; 57, 59, 61 and 65 move -2 on z, or
    // -2 on x when mirrored.
    if (anim == 56 || anim == 58 || anim == 60 || anim == 64) {
      if ((entityFlags[i] & 4) == 0) {
        moveX = 2;
      } else {
        moveZ = 2;
      }
    }
    if (anim == 57 || anim == 59 || anim == 61 || anim == 65) {
      if ((entityFlags[i] & 4) == 0) {
        moveZ = -2;
      } else {
        moveX = -2;
      }
    }
    // When a high jump is drawn within 20 px of the canvas top, negative x and z steps, which move
    // it up the screen, are cancelled.
    if ((anim == 64 || anim == 65) && entityScreenY[i] - (cameraY - playY) - airHeight < 20) {
      if (moveX < 0)
        moveX = 0;
      if (moveZ < 0)
        moveZ = 0;
    }
    // Entities are checked first; only when none blocks does the tile map decide dy. -999 means
    // blocked.
    int dy = checkEntityCollision();
    if (dy == 0) {
      dy = moveCollision();
      // snap to the 16 pixel height grid on flat ground
      if ((collisionType < 5 || collisionType == 10) && collisionType != 1) {
        // On flat kinds (below 5 or 10, except 1) the new y snaps to a multiple of 16, rounding
        // down below a remainder of 8. For y + dy = -21 the remainder is (-21) & 15 = 11, so dy
        // grows by 5 and y lands on -16.
        int rem;
        if ((rem = entityY[i] + dy & 0xf) < 8)
          dy -= rem;
        else
          dy += 16 - rem;
      }
    }
    // A rise of more than 4 (dy below -4) is taken only while dy + airHeight stays above
    // jumpHeight; otherwise the step is dropped, the tile under the player rechecked in place, the
    // dash ends and a high jump turns into a fall.
    if (dy < -4) {
      if (dy + airHeight > jumpHeight) {
        moveY = dy;
        airHeight += dy;
      } else {
        mapX = entityX[i] - entityZ[i];
        mapY = (entityX[i] + entityZ[i] >> 1) + entityY[i] + mapHeight;
        moveZ = 0;
        moveY = 0;
        moveX = 0;
        moveCollision();
        dashTimer = 0;
        if (anim != 60 && anim != 61) {
          fallSpeed = 0;
        }
        if (anim == 64) {
          anim = 60;
        }
        if (anim == 65) {
          anim = 61;
        }
        // Standing without height on kind 10 or tiles 27, 28, 31, 32 starts a respawn: the player
        // hides with a 16-frame timer and the device vibrates.
        if ((collisionType == 10 || collisionTile == 31 || collisionTile == 32 || collisionTile == 27 || collisionTile == 28)
            && airHeight - jumpHeight == 0) {
          respawning = 1;
          dashTimer = 0;
          jumpHeight = 0;
          airHeight = 0;
          setAnimation(i, 52);
          entityTimer[player] = 16;
          startVibration(100, 125L);
          return;
        }
        collisionType = -1;
      }
    } else if (dy < 0) {
      moveY += dy;
    } else if (dy == 0) {
      if (collisionType == 10 && airHeight - jumpHeight == 0) {
        respawning = 1;
        dashTimer = 0;
        jumpHeight = 0;
        airHeight = 0;
        setAnimation(i, 52);
        entityTimer[player] = 16;
        startVibration(100, 125L);
        return;
      }
    } else if (dy > 4) {
      moveY = dy;
      airHeight += dy;
      if (anim != 58 && anim != 59 && anim != 64 && anim != 65) {
        fallSpeed = 0;
        anim = 60;
      }
    } else if (dy > 0) {
      moveY = dy;
    }
    // Slopes crossed in the air shift jumpHeight by slopeOffset.
    if (anim == 58 || anim == 59 || anim == 64 || anim == 65 || anim == 60 || anim == 61) {
      jumpHeight -= slopeOffset;
    }
    entityX[i] += moveX;
    entityY[i] += moveY;
    entityZ[i] += moveZ;
    setAnimation(i, anim);
    // Walking or dashing on kind 0 saves the position as the respawn point in bytes 54-58.
    if ((anim == 55 || anim == 54 || anim == 56 || anim == 57) && collisionType == 0) {
      writeInt(54, entityX[i]);
      writeInt(56, entityY[i]);
      writeInt(58, entityZ[i]);
    }
    // y is kept at 0 or below.
    if (entityY[i] > 0) {
      entityY[i] = 0;
    }
  }

  /**
   * Takes dmg health unless the player's 50-frame timer runs, clamps at 0 (which
   * updateEntityMovement turns into game over) and brings in the health icon.
   */
  private void applyPlayerHit(int dmg) {
    if (entityTimer[player] == 0) {
      entityTimer[player] = 50;
      int health = getFlag(51) - dmg;
      healthTimer = 60;
      if (health < 0)
        health = 0;
      setFlag(51, health);
      startVibration(100, 250L);
    }
  }

  /**
   * Shared by type 25 and its segments (type 33). Flag 37: 0 until the player stands on the ground
   * within 50 on x and z, which opens its dialog and sets 1; 2 once that closes; 4 after the last
   * segment is gone; 5 when touched after that, removing it. It walks at every stage below 4
   * except 1.
   */
  private void updateEntityBoss(int entity) {
    int progress = getFlag(37);
    if (progress < 4) {
      int dx;
      int dz;
      if (progress == 0 && (dx = entityX[player] - entityX[entity]) < 50 && dx > -50
          && (dz = entityZ[player] - entityZ[entity]) < 50 && dz > -50 && entityY[player] == 0 && airHeight == 0
          && jumpHeight == 0) {
        dialogTitle = getText(45);
        dialogEntity = entity;
        dialogText = getText(46);
        marqueeX = 128;
        setFlag(37, 1);
      }
      if (progress == 1 && dialogEntity == -1) {
        setFlag(37, 2);
        dialogEntity = 0;
      }
      if (progress != 1) {
        // Every 32 frames type 25 draws one random number and discards it, which only advances the
        // generator.
        if (entityType[entity] == 25 && (frameCounter & 0x1f) == 0) {
          random.nextInt();
        }
        moveEntity(entity, 1, 1);
        if (entityType[entity] == 25) {
          if ((entityFlags[entity] & 0x20) == 0)
            setAnimation(entity, 25);
          else
            setAnimation(entity, 48);
        }
      }
    }
    // Hits are only ever set on the boss slot. A hit outside the timer gives every part in the
    // paramA chain a 25-frame timer and removes the last segment; the chain ends at a slot whose
    // type is -1. With no segments left the head switches to animation 45 and the level state and
    // blocks change.
    if ((entityFlags[entity] & 8) != 0) {
      if (progress != 4) {
        if (entityTimer[entity] == 0) {
          // walk the chained segments; the last one is removed first
          int segments = 0;
          int last = entity;
          while (true) {
            entityTimer[last] = 25;
            byte next = entityParamA[last];
            if (entityType[next] == -1) {
              break;
            }
            segments++;
            last = next;
          }
          if (segments != 0) {
            removeEntity(last);
          } else {
            setFlag(37, 4);
            setFlag(10 + level, 1);
            applyLevelDecor();
            redrawViewRows();
            setAnimation(entity, 45);
            entityTimer[last] = 0;
            clearKeyState();
            clearPressedKeys();
          }
        }
      } else {
        setFlag(37, 5);
        showMessage(8);
        playSound((byte) 1, volumeLevels[volumeIndex], 1);
        removeEntity(entity);
      }
      // The hit flag is cleared so each hit counts once.
      entityFlags[entity] &= 0xf7;
    }
  }

  /**
   * Type 24: walks, and every 50 frames (paramA, set to 50 by spawnEntity) fires a type 14 shot
   * from its position that moves 1 per frame toward the player on x and z and runs 20 frames in
   * paramB.
   */
  private void updateEntitySpawner(int i) {
    moveEntity(i, 1, 1);
    if ((entityFlags[i] & 0x20) == 0)
      setAnimation(i, 24);
    else
      setAnimation(i, 29);
    entityParamA[i]--;
    if (entityParamA[i] == 0) {
      entityParamA[i] = 50;
      int j = findFreeEntity(0);
      entityX[j] = entityX[i];
      entityY[j] = entityY[i];
      entityZ[j] = entityZ[i];
      entityType[j] = 14;
      // -128 is flag 0x80, so the shot stays listed when off screen.
      entityFlags[j] = -128;
      setAnimation(j, 49);
      runEntityScript(j);
      entityParamA[j] = 1;
      if (entityX[i] > entityX[player])
        entityParamA[j] = -1;
      entityParamC[j] = 1;
      if (entityZ[i] > entityZ[player])
        entityParamC[j] = -1;
      entityParamB[j] = 20;
    }
    checkDefeated(i);
  }

  /**
   * Type 17, slot 4. paramA is the slot it flies to and paramB a 25-frame retarget timer. When the
   * timer runs out and health is over 33, it aims 15 above the target, 12 off on x and z in a
   * random diagonal when that is the player; at 33 or less it aims 320 back from the player on
   * every axis. It moves up to 6 per axis per frame toward the player, 3 toward others, and
   * returns to the player when the timer ends.
   */
  private void updateEntityFollower(int i) {
    followerSteps = 0;
    if (entityParamB[i] <= 0) {
      if (getFlag(51) > 33) {
        followTargetX = entityX[entityParamA[i]];
        followTargetY = entityY[entityParamA[i]] - 15;
        followTargetZ = entityZ[entityParamA[i]];
        if (entityParamA[i] == player) {
          int intRand = random.nextInt();
          if ((intRand & 1) == 0)
            followTargetX += 12;
          else
            followTargetX -= 12;
          if ((intRand & 2) == 0)
            followTargetZ += 12;
          else
            followTargetZ -= 12;
        }
        if (entityX[i] > followTargetX)
          entityFlags[i] |= 4;
        else
          entityFlags[i] &= 0xfb;
        if (entityZ[i] > followTargetZ)
          setAnimation(i, 30);
        else
          setAnimation(i, 17);
        entityParamB[i] = 25;
      } else {
        followTargetX = entityX[player] - 320;
        followTargetY = entityY[player] - 320;
        followTargetZ = entityZ[player] - 320;
        entityParamA[i] = (byte) player;
        entityParamB[i] = 25;
      }
    }
    int speed;
    if (entityParamA[i] == player)
      speed = 6;
    else
      speed = 3;
    int dx = entityX[i] - followTargetX;
    if (dx > speed) {
      entityX[i] -= speed;
      followerSteps++;
    }
    if (dx < -speed) {
      entityX[i] += speed;
      followerSteps++;
    }
    int dy = entityY[i] - followTargetY;
    if (dy > speed) {
      entityY[i] -= speed;
      followerSteps++;
    }
    if (dy < -speed) {
      entityY[i] += speed;
      followerSteps++;
    }
    int dz = entityZ[i] - followTargetZ;
    if (dz > speed) {
      entityZ[i] -= speed;
      followerSteps++;
    }
    if (dz < -speed) {
      entityZ[i] += speed;
      followerSteps++;
    }
    entityParamB[i]--;
    if (entityParamB[i] <= 0) {
      entityParamA[i] = (byte) player;
    }
  }

  /**
   * Three-letter name editor for input argument 14. Up or left moves the cursor back, down, right
   * or the auto-advance moves it on, within 0-2. Keys 2-9 cycle the letter through a keypad group
   * (2: A-C, 7: P-S, 9: W-Z) and 0 gives a space. The cursor shows as '_' while frame bit 2 is set
   * or a key is held.
   */
  private void drawTextInput(int inputAction) {
    int lastKeyPressed = lastKey;
    if (inputAction != 14)
      return;
    pageGraphics.setClip(0, 0, pageImage.getWidth(), pageImage.getHeight());
    pageGraphics.setColor(16768519);
    pageGraphics.fillRect(itemX[selection], itemY[selection], itemWidth[selection], itemHeight[selection]);
    pageGraphics.setFont(boldFont);
    pageGraphics.setColor(13527808);
    int cursor = textCursor;
    if ((frameCounter & 2) == 0 && lastKeyPressed == 0) {
      cursor = -1;
    }
    if (lastKeyPressed == -1 || lastKeyPressed == -3) {
      if (textCursor > 0) {
        textCursor--;
      }
      clearPressedKeys();
      repeatTimer = 0;
    }
    if (lastKeyPressed == -2 || lastKeyPressed == -4 || repeatTimer == 1) {
      if (textCursor < 2) {
        textCursor++;
      }
      clearPressedKeys();
      repeatTimer = 0;
    }
    char curCh = nameInput.charAt(textCursor);
    if (lastKeyPressed == KEY_NUM2)
      curCh = cycleChar(curCh, 65, 67);
    if (lastKeyPressed == KEY_NUM3)
      curCh = cycleChar(curCh, 68, 70);
    if (lastKeyPressed == KEY_NUM4)
      curCh = cycleChar(curCh, 71, 73);
    if (lastKeyPressed == KEY_NUM5)
      curCh = cycleChar(curCh, 74, 76);
    if (lastKeyPressed == KEY_NUM6)
      curCh = cycleChar(curCh, 77, 79);
    if (lastKeyPressed == KEY_NUM7)
      curCh = cycleChar(curCh, 80, 83);
    if (lastKeyPressed == KEY_NUM8)
      curCh = cycleChar(curCh, 84, 86);
    if (lastKeyPressed == KEY_NUM9)
      curCh = cycleChar(curCh, 87, 90);
    if (lastKeyPressed == KEY_NUM0)
      curCh = ' ';
    nameInput.setCharAt(textCursor, curCh);
    int drawY = itemY[selection];
    // Letters start 15 px left of the item's centre, 10 px apart.
    int drawX = itemWidth[selection] / 2 - 15;
    for (int i = 0; i < 3; i++) {
      if (cursor != i)
        pageGraphics.drawChar(nameInput.charAt(i), drawX, drawY, Graphics.TOP | Graphics.LEFT);
      else
        pageGraphics.drawChar('_', drawX, drawY, Graphics.TOP | Graphics.LEFT);
      drawX += 10;
    }
    if (repeatTimer > 0)
      repeatTimer--;
  }

  /**
   * Renders scene textId into pageImage and the item arrays. The body is an element count and
   * typed elements: 244-246 softkeys, 247 name input, 248 selectable line, 249 initial selection,
   * 250 title, 251 wrapped text, 252 back action, 253 generated rows; any other type ends the
   * scene. pageOffset then centres the content.
   */
  private void loadScene(int textId) {
    pageGraphics.setClip(0, 0, pageImage.getWidth(), pageImage.getHeight());
    pageGraphics.setColor(16768519);
    pageGraphics.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
    sceneId = textId;
    int header = textId << 1;
    int bodyAddr = unsigned(textData[header++]) + (unsigned(textData[header]) << 8);
    backAction = 255;
    int linkNum = 0;
    itemCount = 0;
    backTarget = 0;
    selection = 0;
    int elemCount = textData[bodyAddr++];
    int y = lineSpacing;
    rightSoftkeyItem = 0;
    middleSoftkeyItem = 0;
    leftSoftkeyItem = 0;
    softkeyFlags = 0;
    rightSoftkey = null;
    middleSoftkey = null;
    leftSoftkey = null;
    sceneTitle = null;
    // Softkey entries are made here rather than read: the last is 246 (left) and, with softkeyMode
    // 2, the one before is 245 (right).
    if (softkeyMode != 0)
      elemCount += softkeyMode;
    for (int elemItr = 0; elemItr < elemCount; elemItr++) {
      int elemType;
      if (softkeyMode != 0) {
        elemType = 254;
        if (elemItr < elemCount - softkeyMode) {
          elemType = unsigned(textData[bodyAddr++]);
        } else if (elemItr == elemCount - 1) {
          elemType = 246;
        } else if (elemItr == elemCount - 2) {
          elemType = 245;
        }
      } else {
        elemType = unsigned(textData[bodyAddr++]);
      }

      switch (elemType) {
      case 244:
      case 245:
      case 246: {
        // middle, right and left softkeys
        StringBuffer softkeyStr;
        if (softkeyMode == 1) {
          softkeyStr = new StringBuffer("确定");
        } else if (elemType == 246) {
          softkeyStr = new StringBuffer(getText(25));
        } else if (elemType == 245) {
          softkeyStr = new StringBuffer(getText(26));
        } else {
          softkeyStr = new StringBuffer();
        }
        int strWidth = font.stringWidth(softkeyStr.toString());
        // The label was chosen from the original type; swapSoftkeys then only exchanges the sides
        // they appear on.
        if (swapSoftkeys != 0) {
          if (elemType == 246)
            elemType = 245;
          else if (elemType == 245)
            elemType = 246;
        }
        int softkeyX = 0;
        if (elemType == 246) {
          // drawText centres, so softkey x is a centre: the left one half its width from
          // textAreaX, the right one half its width from the right edge.
          softkeyX = textAreaX + strWidth / 2;
          softkeyFlags |= 1;
          leftSoftkeyItem = itemCount;
          leftSoftkey = softkeyStr.toString();
        }
        if (elemType == 244) {
          softkeyX = textAreaX + textAreaWidth / 2 - strWidth / 2;
          softkeyFlags |= 2;
          middleSoftkeyItem = itemCount;
          middleSoftkey = softkeyStr.toString();
        }
        if (elemType == 245) {
          softkeyX = textAreaX + textAreaWidth - strWidth / 2;
          softkeyFlags |= 4;
          rightSoftkeyItem = itemCount;
          rightSoftkey = softkeyStr.toString();
        }
        itemX[itemCount] = softkeyX;
        // Softkeys sit at the bottom of the screen in screen coordinates, unlike other items,
        // which are in page coordinates.
        itemY[itemCount] = screenHeight - font.getHeight();
        itemWidth[itemCount] = strWidth;
        itemHeight[itemCount] = font.getHeight();
        itemType[itemCount] = elemType;
        itemCount++;
        break;
      }
      case 247: {
        // text input
        itemX[itemCount] = 0;
        itemY[itemCount] = y;
        itemWidth[itemCount] = textAreaWidth;
        itemHeight[itemCount] = font.getHeight();
        y += font.getHeight() + lineSpacing + lineSpacing;
        // Four bytes: the action run while selected (236 shows the name editor), its argument,
        // then the fire action and argument.
        itemInputAction[itemCount] = unsigned(textData[bodyAddr++]);
        itemInputArg[itemCount] = unsigned(textData[bodyAddr++]);
        itemAction[itemCount] = unsigned(textData[bodyAddr++]);
        itemArg[itemCount] = unsigned(textData[bodyAddr++]);
        itemType[itemCount] = 247;
        // linkNum counts items whose fire action is not 237; see the check after the loop.
        if (itemAction[itemCount] != 237)
          linkNum++;
        itemCount++;
        break;
      }
      case 248: {
        // clickable area
        StringBuffer areaText = new StringBuffer();
        // Strings are a length byte then big-endian 16-bit chars.
        int len = unsigned(textData[bodyAddr++]);
        while (len > 0) {
          len--;
          int charHi = unsigned(textData[bodyAddr++]) << 8;
          int charLo = unsigned(textData[bodyAddr++]);
          areaText.append((char) (charHi + charLo));
        }
        boolean skipEntry = false;
        // On scene 1, element 3 is skipped while flag 50 holds 99; otherwise the starting
        // selection moves past one item.
        if (sceneId == 1) {
          if (elemItr == 3 && getFlag(50) == 99) {
            skipEntry = true;
          } else if (elemItr == 3) {
            selection++;
          }
        }
        if (!skipEntry) {
          drawText(pageGraphics, areaText.toString(), textAreaWidth / 2, y, 6490268, font);
          itemX[itemCount] = textX;
          itemY[itemCount] = textY;
          itemWidth[itemCount] = textWidth;
          itemHeight[itemCount] = textHeight;
          y += textHeight + lineSpacing + lineSpacing;
          itemAction[itemCount] = unsigned(textData[bodyAddr++]);
          itemArg[itemCount] = unsigned(textData[bodyAddr++]);
          itemType[itemCount] = 248;
          if (itemAction[itemCount] != 237)
            linkNum++;
          itemCount++;
          break;
        }
        bodyAddr += 2;
        break;
      }
      case 249: {
        // initial selection from a script value
        selection += getScriptValue(unsigned(textData[bodyAddr++]), unsigned(textData[bodyAddr++]));
        break;
      }
      case 250: {
        // title
        StringBuffer textBuff = new StringBuffer();
        int len = unsigned(textData[bodyAddr++]);
        while (len > 0) {
          len--;
          int charHi = unsigned(textData[bodyAddr++]) << 8;
          int charLo = unsigned(textData[bodyAddr++]);
          textBuff.append((char) (charHi + charLo));
        }
        sceneTitle = null;
        System.gc();
        sceneTitle = new String(textBuff);
        break;
      }
      case 251: {
        // display text
        itemX[itemCount] = 0;
        itemWidth[itemCount] = 0;
        itemY[itemCount] = y;
        itemHeight[itemCount] = 0;
        StringBuffer strbuff = new StringBuffer();
        int len = textData[bodyAddr++] & 0xff;
        // Scene 11 shows only element 2 of its text elements; others are skipped by 2 bytes per
        // char plus 2 action bytes.
        if (sceneId == 11 && elemItr != 2) {
          bodyAddr += (len << 1) + 2;
          break;
        }
        int writepos = 0;
        char c = '\0';
        // Wraps char by char. writepos marks the spot before the latest char that is not
        // punctuation or space, so an overflowing line breaks there and punctuation stays with the
        // char before it. '|' forces a break and is not drawn, and the end of the string flushes
        // whatever remains.
        while (len > 0 || strbuff.length() > 0) {
          if (len > 0) {
            len--;
            int charHi = unsigned(textData[bodyAddr++]) << 8;
            int charLo = unsigned(textData[bodyAddr++]);
            c = (char) (charHi + charLo);
            if (c != '|')
              strbuff.append(c);
          }
          if (c != '.' && c != ',' && c != ';' && c != ':' && c != '!' && c != '?' && c != ' ') {
            writepos = strbuff.length() - 1;
          }
          boolean flushLine = font.stringWidth(strbuff.toString()) > textAreaWidth;
          if (!flushLine && (len == 0 || c == '|')) {
            flushLine = true;
            writepos = strbuff.length();
          }
          if (flushLine) {
            String line = strbuff.toString().substring(0, writepos);
            strbuff.delete(0, writepos);
            drawText(pageGraphics, line, textAreaWidth / 2, y, 6490268, font);
            // The item keeps the widest line's x and width and grows by each line's height.
            if (textWidth > itemWidth[itemCount]) {
              itemX[itemCount] = textX;
              itemWidth[itemCount] = textWidth;
            }
            itemHeight[itemCount] += textHeight + lineSpacing;
            y += textHeight + lineSpacing;
            writepos = 0;
          }
        }
        y += lineSpacing;
        itemAction[itemCount] = unsigned(textData[bodyAddr++]);
        itemArg[itemCount] = unsigned(textData[bodyAddr++]);
        itemType[itemCount] = 251;
        if (itemAction[itemCount] != 237)
          linkNum++;
        itemCount++;
        break;
      }
      case 252:
        // back key action
        backAction = unsigned(textData[bodyAddr++]);
        backTarget = unsigned(textData[bodyAddr++]);
        break;
      case 253:
        // generated rows
        bodyAddr++;
        // One skipped byte comes before the row set.
        y = drawStatRows(unsigned(textData[bodyAddr++]), y);
        break;
      default:
        // Unknown element types end the scene early.
        elemItr = elemCount;
        break;
      }

      // Garbage is collected after every element because of the many short-lived buffers.
      System.gc();
    }
    scrollOffset = 0;
    int titleHeight = 0;
    if (sceneTitle.length() != 0) {
      titleHeight = 9 + lineSpacing;
    }
    // E.g. area 150, content ending at 90 and title 11 give (150 - 90 - 11) / 2 = 24; 9 less with
    // softkeys, never below 0.
    pageOffset = (textAreaHeight - y - titleHeight) / 2;
    if (softkeyFlags != 0) {
      pageOffset -= 9;
    }
    if (pageOffset < 0) {
      pageOffset = 0;
    }
    textCursor = 0;
    clearKeyState();
    clearPressedKeys();
    repeatTimer = 0;
    // In the menu states (30 and up) a scene with no links keeps only the right softkey.
    if (softkeyMode != 0 && state >= 30 && linkNum == 0) {
      softkeyFlags &= 4;
    }
  }

  /**
   * textData is kept because getText still reads it during play; callers that switch text
   * resources clear it first, as state 22 does.
   */
  private void releaseFreeLayoutAndBuffers() {
    sceneTitle = null;
    boldFont = null;
    font = null;
    itemX = null;
    itemY = null;
    itemWidth = null;
    itemHeight = null;
    itemAction = null;
    itemArg = null;
    itemInputAction = null;
    itemInputArg = null;
    itemType = null;
    selectionStack = null;
    sceneStack = null;
    nameInput = null;
    pageImage = null;
    pageGraphics = null;
    headerImage = null;
    System.gc();
  }

  /**
   * Sets up fonts, a text area below header image b1, the 400-px page image, 10-entry item arrays
   * and the scene stack, and loads the text resource unless one is loaded. lineSpacing is 1 +
   * canvasHeight / 64: 3 for a 128-px canvas, 4 for 208.
   */
  private void initTextView(String resName) {
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    screenLeft = 0;
    screenTop = 0;
    screenWidth = getWidth();
    screenHeight = getHeight();
    textAreaX = screenLeft + 6;
    textAreaY = screenTop;
    textAreaWidth = screenWidth - 6 - 6;
    textAreaHeight = screenHeight - 1;
    lineSpacing = 1 + canvasHeight / 64;
    if (pageImage == null) {
      pageImage = Image.createImage(textAreaWidth, 400);
      pageGraphics = pageImage.getGraphics();
    }
    if (textData == null) {
      InputStream is = openResource(resName);
      int size = readShort(is);
      textData = new byte[size];
      readBytes(is, textData, 0, size);
      closeStream(is);
    }
    if (headerImage == null) {
      headerImage = loadImage("b1");
    }
    textAreaY += headerImage.getHeight() + lineSpacing;
    textAreaHeight -= headerImage.getHeight() + lineSpacing;
    itemX = new int[10];
    itemY = new int[10];
    itemWidth = new int[10];
    itemHeight = new int[10];
    itemAction = new int[10];
    itemArg = new int[10];
    itemInputAction = new int[10];
    itemInputArg = new int[10];
    itemType = new int[10];
    selectionStack = new int[10];
    sceneStack = new int[10];
    sceneStackDepth = 0;
    nameInput = new StringBuffer("AAA");
  }

  /**
   * Draws the current scene and handles its keys for one frame. Actions: 120-139 change a setting
   * and go back, 239 replaces the scene, 238 pushes the current one and opens arg, 237 goes back
   * (arg 255 pops the stack), 236 runs the name editor each frame, 235 returns arg to the state
   * machine. Returns -1 when nothing was returned.
   */
  private int updateTextView() {
    int softkeyHeight = 0;
    if (softkeyFlags != 0)
      softkeyHeight = 9 + lineSpacing;
    int titleHeight = 0;
    if (sceneTitle.length() != 0)
      titleHeight = 9 + lineSpacing;
    clearScreen(16768519);
    graphics.setClip(screenLeft, screenTop, screenWidth, screenHeight);
    graphics.drawImage(headerImage, (screenWidth - headerImage.getWidth()) / 2 + screenLeft, screenTop,
        Graphics.TOP | Graphics.LEFT);
    if (sceneTitle.length() != 0)
      drawText(graphics, sceneTitle, screenLeft + screenWidth / 2, screenTop + headerImage.getHeight() + lineSpacing,
          13527808, boldFont);
    if ((softkeyFlags & 1) != 0)
      drawText(graphics, leftSoftkey, itemX[leftSoftkeyItem], itemY[leftSoftkeyItem], 6490268, font);
    if ((softkeyFlags & 2) != 0)
      drawText(graphics, middleSoftkey, itemX[middleSoftkeyItem], itemY[middleSoftkeyItem], 6490268, font);
    if ((softkeyFlags & 4) != 0)
      drawText(graphics, rightSoftkey, itemX[rightSoftkeyItem], itemY[rightSoftkeyItem], 6490268, font);
    graphics.setColor(6490268);
    graphics.setStrokeStyle(0);
    // Highlight frame with a 2-px margin around the item.
    int clx = itemX[selection] - 2;
    int cly = itemY[selection] - 2;
    int clw = itemWidth[selection] + 2 + 1;
    int clh = itemHeight[selection] + 2 + 1;
    int action = 255;
    int arg = 0;
    int scrollFlags = 0;
    int keys = keyState;
    int key = lastKey;
    graphics.setClip(textAreaX, textAreaY + titleHeight, textAreaWidth, textAreaHeight - softkeyHeight - titleHeight);
    graphics.drawImage(pageImage, textAreaX, textAreaY + titleHeight - scrollOffset + pageOffset,
        Graphics.TOP | Graphics.LEFT);
    // Only type 248 items get the frame and move the selection; up and down step to the previous
    // or next item of type 248 or 251, wrapping around.
    if (itemType[selection] == 248) {
      graphics.drawRoundRect(clx + textAreaX, cly + textAreaY + titleHeight - scrollOffset + pageOffset, clw, clh, 2, 2);
      if ((keys & 1) != 0) {
        while (true) {
          selection--;
          if (selection < 0)
            selection = itemCount - 1;
          if (itemType[selection] == 248 || itemType[selection] == 251) {
            clearKeyState();
            break;
          }
        }
      }
      if ((keys & 4) != 0) {
        while (true) {
          selection++;
          if (selection > itemCount - 1)
            selection = 0;
          if (itemType[selection] == 248 || itemType[selection] == 251) {
            clearKeyState();
            break;
          }
        }
      }
      // Scrolls half the distance each frame so the frame comes fully into view, then clamps to
      // the page image; 10 px above the view scrolls 5.
      int above = scrollOffset - (cly - 2);
      if (above > 0)
        scrollOffset -= above / 2;
      if (scrollOffset < 0)
        scrollOffset = 0;
      int below = cly + clh + 2 + 2 - (scrollOffset + (textAreaHeight - titleHeight - softkeyHeight));
      if (below > 0)
        scrollOffset += below / 2;
      if (scrollOffset + 1 > pageImage.getHeight() - (textAreaHeight - titleHeight - softkeyHeight))
        scrollOffset = pageImage.getHeight() - (textAreaHeight - titleHeight - softkeyHeight);
    }
    // top and bottom span every 248 and 251 item; scrollFlags bit 1 means content above, bit 2
    // content below.
    int top = 9999;
    int bottom = 0;
    for (int j = 0; j < itemCount; j++) {
      switch (itemType[j]) {
      case 248:
      case 251:
        if (top > itemY[j])
          top = itemY[j];
        if (bottom < itemY[j] + itemHeight[j])
          bottom = itemY[j] + itemHeight[j];
        break;
      default:
        break;
      }
    }
    if (top < scrollOffset)
      scrollFlags = 1;
    if (bottom > textAreaHeight + scrollOffset - softkeyHeight - titleHeight)
      scrollFlags |= 2;
    // On a 251 text item, up and down scroll one pixel instead of moving the selection.
    if (itemType[selection] == 251) {
      if ((scrollFlags & 1) != 0 && (keys & 1) != 0)
        scrollOffset--;
      if ((scrollFlags & 2) != 0 && (keys & 4) != 0)
        scrollOffset++;
    }
    graphics.setClip(screenLeft, screenTop + titleHeight, screenWidth, screenHeight - softkeyHeight - titleHeight);
    graphics.setColor(13527808);
    graphics.setStrokeStyle(0);
    // blinking scroll arrows
    if ((frameCounter & 4) == 0) {
      if ((scrollFlags & 1) != 0) {
        int ly = textAreaY + titleHeight;
        int lx = textAreaX + textAreaWidth + 2;
        graphics.drawLine(lx, ly, lx, ly);
        ly++;
        lx--;
        graphics.drawLine(lx, ly, lx + 3, ly);
        ly++;
        lx--;
        graphics.drawLine(lx, ly, lx + 4, ly);
      }
      if ((scrollFlags & 2) != 0) {
        int ly = textAreaY + textAreaHeight - softkeyHeight - 2;
        int lx = textAreaX + textAreaWidth + 2;
        graphics.drawLine(lx, ly, lx, ly);
        ly--;
        lx--;
        graphics.drawLine(lx, ly, lx + 3, ly);
        ly--;
        lx--;
        graphics.drawLine(lx, ly, lx + 4, ly);
      }
    }
    if (itemType[selection] == 247) {
      action = itemInputAction[selection];
      arg = itemInputArg[selection];
    }
    // Fire keys (0x130) run the fire action, except key 5 in the name editor, which types a letter
    // there.
    if ((keys & 0x130) != 0 && (action != 236 || key != KEY_NUM5)) {
      action = itemAction[selection];
      arg = itemArg[selection];
      // While flag 50 holds 99, argument 7 becomes 14.
      if (arg == 7 && getFlag(50) == 99)
        arg = 14;
      clearKeyState();
    }
    if ((keys & 0x280) != 0) {
      action = backAction;
      arg = backTarget;
      clearKeyState();
    }
    // A settings action becomes a back action (237, arg 255).
    if (action >= 120 && action < 140) {
      applyScriptValue(action, arg);
      action = 237;
      arg = 255;
    }
    // Unsaved changes are written before every scene change.
    if (action == 239 && sceneId != arg) {
      if (saveDirty != 0)
        saveRecord("sav");
      loadScene(arg);
    }
    if (action == 238 && sceneId != arg) {
      if (saveDirty != 0)
        saveRecord("sav");
      selectionStack[sceneStackDepth] = selection;
      sceneStack[sceneStackDepth++] = sceneId;
      loadScene(arg);
    }
    if (action == 237 && sceneId != arg) {
      if (saveDirty != 0)
        saveRecord("sav");
      if (arg == 255) {
        arg = sceneStack[--sceneStackDepth];
        loadScene(arg);
        selection = selectionStack[sceneStackDepth];
      } else {
        loadScene(arg);
        sceneStackDepth--;
      }
    }
    if (action == 236)
      drawTextInput(arg);
    if (action == 235)
      return arg;
    return -1;
  }

  /**
   * Values for scene scripts: 101-104 are the current settings (gameOption shifted down by 1), 234
   * returns arg itself, and everything else gives 0.
   */
  private int getScriptValue(int id, int arg) {
    if (id >= 100 && id < 120) {
      switch (id -= 100) {
      case 1:
        return volumeIndex;
      case 2:
        return gameOption - 1;
      case 3:
        return vibrationOn;
      case 4:
        return startupChoice;
      }
    } else if (id == 234) {
      return arg;
    }
    return 0;
  }

  /**
   * Counterpart of getScriptValue: 121-124 store volume, game option, vibration and startup choice
   * in their fields and in flags 1, 3, 2 and 4. Volume applies to the sound at once; a vibration
   * change tries a 250 ms buzz, which startVibration skips when vibration is off.
   */
  private void applyScriptValue(int id, int value) {
    if (id >= 120 && id < 140) {
      switch (id -= 120) {
      case 1:
        volumeIndex = value;
        setFlag(1, value);
        setVolume(volumeLevels[volumeIndex]);
        break;
      case 2:
        gameOption = value;
        setFlag(3, gameOption);
        break;
      case 3:
        vibrationOn = value;
        setFlag(2, vibrationOn);
        startVibration(100, 250L);
        break;
      case 4:
        startupChoice = value;
        setFlag(4, startupChoice);
        break;
      }
    }
  }

  /**
   * Row set 3 draws the three high-score slots as "name score %" lines, each a back item (237,
   * 255), selects the first and returns the new y; each row takes two text heights plus spacing.
   * Other sets draw nothing and return 0.
   */
  private int drawStatRows(int rowSet, int y) {
    if (rowSet == 3) {
      selection = itemCount;
      for (int row = 0; row < 3; row++) {
        itemAction[itemCount] = 237;
        itemArg[itemCount] = 255;
        itemType[itemCount] = 251;
        itemX[itemCount] = 3;
        itemY[itemCount] = y;
        itemWidth[itemCount] = textAreaWidth - 6;
        itemHeight[itemCount] = 0;
        drawText(pageGraphics, getNameBuffer(row) + " " + getScoreValue(row) + " %", textAreaWidth / 2, y, 6490268, font);
        itemHeight[itemCount] += textHeight + lineSpacing;
        y += textHeight + lineSpacing;
        y += textHeight;
        itemCount++;
      }
      return y;
    }
    return 0;
  }

  /**
   * Appends (level, slot) to the removed list: count at 60, pairs from 62. The third removal
   * (count 2) writes bytes 66 and 67. removeCollectedEntities replays the list on load.
   */
  private void recordRemoved(int i) {
    int count = readInt(60);
    writeInt(60, count + 1);
    int addr = (count << 1) + 62;
    setFlag(addr++, level);
    setFlag(addr, i);
  }

  /**
   * Collects a pickup: records it as removed, adds paramA points to the score (52) and this
   * level's count (18 + level), and turns the slot into a pinned type 36 pop-up showing frame 98 +
   * paramA. Reaching 500 points sets flag 36 to 2.
   */
  private void collectEntity(int i) {
    recordRemoved(i);
    setAnimation(i, 52);
    entityFlags[i] = -128;
    entityFrame[i] = (byte) (98 + entityParamA[i]);
    entityType[i] = 36;
    entityParamB[i] = -5;
    entityParamC[i] = 3;
    scoreTimer = 60;
    int score = readInt(52) + entityParamA[i];
    writeInt(52, score);
    if (score >= 500) {
      setFlag(36, 2);
    }
    setFlag(18 + level, getFlag(18 + level) + entityParamA[i]);
    playSound((byte) 1, volumeLevels[volumeIndex], 1);
  }

  /**
   * Faces the entity back inward when it leaves the box in its paramB: beyond box x + paramA it
   * faces -x (bit 4), below box x it faces +x.
   */
  private void faceEntityX(int i) {
    byte box = entityParamB[i];
    if (entityX[i] > entityX[box] + unsigned(entityParamA[box]))
      entityFlags[i] |= 4;
    if (entityX[i] < entityX[box])
      entityFlags[i] &= 0xfb;
  }

  /**
   * Same as faceEntityX for z, with bit 0x20 and the box depth paramC.
   */
  private void faceEntityY(int i) {
    byte box = entityParamB[i];
    if (entityZ[i] > entityZ[box] + unsigned(entityParamC[box]))
      entityFlags[i] |= 0x20;
    if (entityZ[i] < entityZ[box])
      entityFlags[i] &= 0xdf;
  }

  /**
   * Fills slot i from a level record after applying saved progress. Entities whose stage is done
   * (5, or flag 35 above 1 for type 27) are not created and -1 is returned; finished stages start
   * in their later animation, otherwise the animation number equals the type. Type 22 is stored as
   * 21. Hit points go in paramC (1 for 11, 2 for 12, 21, 23, 24), type 24 gets a 50-frame timer,
   * type 20 paramA -1, and type 25 is pinned.
   */
  private int spawnEntity(int i, byte type, byte flags, int x, int y, int z, byte paramA, byte paramB, byte paramC) {
    if (i < 0)
      return -1;
    if (type == 22)
      type = 21;
    byte anim = type;
    if (type == 27 && getFlag(35) > 1)
      return -1;
    if (type == 15 && getFlag(35) == 4)
      anim = 13;
    if (type == 15 && getFlag(35) == 5)
      return -1;
    if (type == 16 && getFlag(36) == 4)
      anim = 43;
    if (type == 16 && getFlag(36) == 5)
      return -1;
    if (type == 25 && getFlag(37) == 4)
      anim = 45;
    if (type == 25 && getFlag(37) == 5)
      return -1;
    if (type == 3) {
      if (getFlag(38 + paramC) == 5)
        return -1;
      if (getFlag(38 + paramC) == 4) {
        if (paramC == 0)
          anim = 5;
        if (paramC == 1)
          anim = 44;
        if (paramC == 2)
          anim = 4;
        if (paramC == 5)
          anim = 6;
      } else if (getFlag(38 + paramC) != 0) {
        anim = 18;
      }
    }
    if (type == 11)
      paramC = 1;
    if (type == 12)
      paramC = 2;
    if (type == 21)
      paramC = 2;
    if (type == 23)
      paramC = 2;
    if (type == 22)
      paramC = 2;
    if (type == 25)
      flags = -128;
    if (type == 24) {
      paramA = 50;
      paramC = 2;
    }
    if (type == 20) {
      paramA = -1;
      paramC = 0;
    }
    entityType[i] = type;
    entityFlags[i] = flags;
    entityX[i] = x;
    entityY[i] = y;
    entityZ[i] = z;
    entityScreenX[i] = 0;
    entityScreenY[i] = 0;
    entityDepth[i] = 0;
    entityParamA[i] = paramA;
    entityParamB[i] = paramB;
    entityParamC[i] = paramC;
    entityTimer[i] = 0;
    // entityAnim -1 makes setAnimation load the script even if the slot last held the same
    // animation.
    entityAnim[i] = -1;
    setAnimation(i, anim);
    // One script step runs now so the frame and offsets are set.
    runEntityScript(i);
    return i;
  }

  /**
   * Rebuilds visibleList: types below 40 inside the widened view, or pinned by 0x80, are inserted
   * by depth, largest first. Types 42 and 43 are door boxes (sizes in paramA, paramB, paramC)
   * tested against the player; entering one while currentDoor is 0 moves the player 8 in with
   * animation 63. Type 42 leads to the exit record (type 40 linked by paramB) in this level; type
   * 43 takes the level and targetDoor from that exit's paramA and paramC.
   */
  private void updateVisibleEntities() {
    visibleCount = 0;
    int px = entityX[player];
    int py = entityY[player] - airHeight + jumpHeight;
    int pz = entityZ[player];
    int insideDoor = 0;
    // Insert example: depths 30, 10 listed and a new 20 goes to index 1 while 10 shifts to index
    // 2, giving 30, 20, 10.
    for (int slot = 0; slot < entityCount; slot++) {
      byte type;
      if ((type = entityType[slot]) < 40) {
        int pinned = entityFlags[slot] & 0x80;
        entityScreenX[slot] = entityX[slot] - entityZ[slot];
        if (pinned != 0 || entityScreenX[slot] > viewLeft && entityScreenX[slot] < viewRight) {
          entityScreenY[slot] = (entityX[slot] + entityZ[slot] >> 1) + entityY[slot] + mapHeight;
          if (pinned != 0 || entityScreenY[slot] > viewTop && entityScreenY[slot] < viewBottom) {
            entityDepth[slot] = entityX[slot] + entityZ[slot] >> 1;
            // insert into the depth-sorted draw list
            int carry = slot;
            for (int pos = 0; pos < visibleCount; pos++) {
              // After an insertion the inner loop shifts the rest right and leaves pos at
              // visibleCount, which ends the outer loop. carry then holds the displaced last
              // entry, or slot itself when no listed entity is shallower.
              if (entityDepth[slot] > entityDepth[visibleList[pos]]) {
                carry = visibleList[pos];
                visibleList[pos++] = (byte) slot;
                for (; pos < visibleCount; pos++) {
                  byte next = visibleList[pos];
                  visibleList[pos] = (byte) carry;
                  carry = next;
                }
              }
            }
            visibleList[visibleCount++] = (byte) carry;
          }
        }
      } else if ((type == 42 || type == 43) && px >= entityX[slot] && px <= entityX[slot] + entityParamA[slot]
          && pz >= entityZ[slot] && pz <= entityZ[slot] + entityParamC[slot] && py >= entityY[slot]
          && py <= entityY[slot] + entityParamB[slot]) {
        insideDoor = slot;
        if (currentDoor == 0) {
          if (type == 42) {
            dashTimer = 0;
            currentDoor = slot;
            targetDoor = level;
            int exit = findEntity(40, slot);
            doorX = entityX[exit];
            doorY = entityY[exit];
            doorZ = entityZ[exit];
            entityX[player] = entityX[slot] + 8;
            entityY[player] = entityY[slot] + 8;
            entityZ[player] = entityZ[slot] + 8;
            setAnimation(player, 63);
            entityFrame[player] = 0;
            airHeight = 0;
            jumpHeight = 0;
            clearKeyState();
            clearPressedKeys();
          }
          if (type == 43) {
            dashTimer = 0;
            currentDoor = slot;
            int exit = findEntity(40, slot);
            level = entityParamA[exit];
            targetDoor = entityParamC[exit];
            entityX[player] = entityX[slot] + 8;
            entityY[player] = entityY[slot] + 8;
            entityZ[player] = entityZ[slot] + 8;
            setAnimation(player, 63);
            entityFrame[player] = 0;
            airHeight = 0;
            jumpHeight = 0;
            clearKeyState();
            clearPressedKeys();
          }
        }
      }
    }
    // Leaving every door box re-arms the trigger.
    if (currentDoor != 0 && insideDoor == 0) {
      currentDoor = 0;
    }
  }

  /**
   * Type -1 with flags 1 marks a free slot; flag 1 also keeps drawEntities from running its
   * script.
   */
  private void removeEntity(int i) {
    entityType[i] = -1;
    entityFlags[i] = 1;
    entityAnim[i] = -1;
  }

  /**
   * Draws from the end of visibleList, smallest depth first, so entities lower on screen overlap
   * those above. The first pass counts down hit timers, hiding odd values through bit 2 so the
   * entity blinks, and draws shadows (sprite 55, or 56 for types 0, 20-23 and 26) where flags have
   * 0x10 without 1 and 2. The second runs one script step and draws each active, shown entity;
   * only the player is lifted by airHeight.
   */
  private void drawEntities() {
    int offsetX = cameraX - playX;
    int offsetY = cameraY - playY;
    for (int n = visibleCount - 1; n >= 0; n--) {
      byte e = visibleList[n];
      if (entityTimer[e] > 0) {
        entityTimer[e]--;
        if ((entityTimer[e] & 1) == 0) {
          entityFlags[e] &= 0xfd;
        } else {
          entityFlags[e] |= 2;
        }
      }
      if ((entityFlags[e] & 0x13) == 16) {
        if (entityType[e] != 21 && entityType[e] != 23 && entityType[e] != 26 && entityType[e] != 22
            && entityType[e] != 20 && entityType[e] != 0)
          drawSprite(55, entityScreenX[e] - offsetX, entityScreenY[e] - offsetY, 0);
        else
          drawSprite(56, entityScreenX[e] - offsetX, entityScreenY[e] - offsetY, 0);
      }
    }
    for (int n = visibleCount - 1; n >= 0; n--) {
      byte e = visibleList[n];
      if ((entityFlags[e] & 1) == 0) {
        runEntityScript(e);
        if ((entityFlags[e] & 2) == 0) {
          if (entityType[e] == 0)
            drawSprite(entityFrame[e], entityScreenX[e] - offsetX, entityScreenY[e] - offsetY - airHeight, entityFlags[e]);
          else
            drawSprite(entityFrame[e], entityScreenX[e] - offsetX, entityScreenY[e] - offsetY, entityFlags[e]);
        }
      }
    }
  }

  /**
   * First free slot from j up, or -1.
   */
  private int findFreeEntity(int j) {
    for (; j < 95; j++) {
      if (entityType[j] == -1 && entityFlags[j] == 1)
        return j;
    }
    return -1;
  }

  /**
   * First slot of this type whose paramB equals link, or -1.
   */
  private int findEntity(int type, int link) {
    for (int i = 0; i < entityCount; i++) {
      if (entityType[i] == type && entityParamB[i] == link)
        return i;
    }
    return -1;
  }

  private void releaseEntityArrays() {
    entityType = null;
    entityFlags = null;
    entityX = null;
    entityY = null;
    entityZ = null;
    entityScreenX = null;
    entityScreenY = null;
    entityDepth = null;
    entityScriptPos = null;
    entityAnim = null;
    entityFrame = null;
    entityParamA = null;
    entityParamB = null;
    entityParamC = null;
    entityTimer = null;
    visibleList = null;
    System.gc();
  }

  /**
   * True when entity j's position lies in entity k's box: origin k's x, y, z, size unsigned
   * paramA, paramB, paramC, edges included.
   */
  private boolean isEntityOverlapping(int j, int k) {
    if (entityX[j] > entityX[k] + unsigned(entityParamA[k]))
      return false;
    if (entityX[j] < entityX[k])
      return false;
    if (entityZ[j] > entityZ[k] + unsigned(entityParamC[k]))
      return false;
    if (entityZ[j] < entityZ[k])
      return false;
    if (entityY[j] > entityY[k] + unsigned(entityParamB[k]))
      return false;
    if (entityY[j] < entityY[k])
      return false;
    return true;
  }

  /**
   * Creates the 95-slot tables and loads level levelNo from resource "o": per level a count byte
   * and 11-byte records (type, flags, x, y, z as shorts, paramA-C), earlier levels skipped. Then
   * it removes collected entities, adds segments on level 7, resets player state, and restores the
   * saved point or saves this start as the respawn point.
   */
  private void loadLevelEntities(int levelNo) {
    entityType = new byte[95];
    entityFlags = new byte[95];
    entityX = new int[95];
    entityY = new int[95];
    entityZ = new int[95];
    entityScreenX = new int[95];
    entityScreenY = new int[95];
    entityDepth = new int[95];
    entityScriptPos = new int[95];
    entityAnim = new byte[95];
    entityFrame = new byte[95];
    entityParamA = new byte[95];
    entityParamB = new byte[95];
    entityParamC = new byte[95];
    entityTimer = new byte[95];
    visibleList = new byte[95];
    for (int i = 0; i < 95; i++)
      removeEntity(i);
    player = 0;
    InputStream stream = openResource("o");
    for (int n = 0; n <= levelNo; n++) {
      entityCount = readByte(stream);
      if (n >= levelNo) {
        for (int record = 0; record < entityCount; record++) {
          byte type = readByte(stream);
          byte flags = readByte(stream);
          int x = readShort(stream);
          int y = readShort(stream);
          int z = readShort(stream);
          byte paramA = readByte(stream);
          byte paramB = readByte(stream);
          byte paramC = readByte(stream);
          if (type == 0) {
            // The player record is pinned and brings the follower (slot 4, 20 up and 20 along z)
            // and the idle shot (slot 3, hidden and pinned by -126).
            player = record + 5;
            flags |= 0x80;
          }
          if (type == 25) {
            boss = record + 5;
          }
          /**
           * Box links in paramB are record numbers, shifted by 5 to slot numbers.
           */
          if (type == 21 || type == 24 || type == 12 || type == 26 || type == 19 || type == 23 || type == 22
              || type == 20 || type == 25 || type == 40 || type == 24)
            paramB += 5;
          /**
           * Door boxes (types above 40) are hidden.
           */
          if (type > 40)
            flags |= 2;
          /**
           * The exit whose paramC matches targetDoor places the player; this holds only when the
           * player's record came earlier, since spawning the player writes its own coordinates.
           */
          if (type == 40 && paramC == targetDoor) {
            entityX[player] = x;
            entityY[player] = y;
            entityZ[player] = z;
          }
          spawnEntity(record + 5, type, flags, x, y, z, paramA, paramB, paramC);
          if (type == 0) {
            spawnEntity(4, (byte) 17, (byte) -128, x, y - 20, z + 20, (byte) player, (byte) 0, (byte) 0);
            follower = 4;
            spawnEntity(3, (byte) 39, (byte) -126, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0);
            projectile = 3;
            setAnimation(projectile, 52);
          }
        }
      } else {
        skipBytes(stream, entityCount * 11);
      }
    }
    closeStream(stream);
    // +5 covers the fixed slots so loops over entityCount reach slot record + 5.
    entityCount += 5;
    removeCollectedEntities();
    // Level 7 with flag 37 below 4: six type 33 segments trail the boss, each 2 further back on x
    // and z, sharing its box link and alternating frames 47 and 48.
    if (level == 7 && getFlag(37) < 4) {
      int sx = entityX[boss];
      int sy = entityY[boss];
      int sz = entityZ[boss];
      byte link = entityParamB[boss];
      int prev = boss;
      // body segments trailing the boss
      for (int seg = 0; seg < 6; seg++) {
        sx -= 2;
        sz -= 2;
        int e = findFreeEntity(5);
        // Each segment's slot is linked from the previous part through paramA, so
        // updateEntityBoss can walk to the tail.
        entityParamA[prev] = (byte) e;
        prev = e;
        spawnEntity(e, (byte) 52, (byte) -128, sx, sy, sz, (byte) 0, link, (byte) 0);
        entityType[e] = 33;
        entityFrame[e] = (byte) (47 + (seg & 1));
        entityCount++;
      }
    }
    setAnimation(player, 62);
    facing = 2;
    respawning = 0;
    airHeight = 0;
    jumpHeight = 0;
    dashTimer = 0;
    dialogEntity = 0;
    playerFrameFlags = 0;
    lastBlocker = -1;
    targetDoor = -1;
    currentDoor = -1;
    followerSteps = 1;
    projectilePower = getFlag(49) + 1;
    resetHudTimers();
    canHighJump = 0;
    if (level == 6)
      canHighJump = getFlag(47);
    // Returning to the level saved in flag 50 restores the saved point; otherwise the entry point
    // becomes the respawn point.
    if (level == getFlag(50)) {
      entityX[player] = readInt(54);
      entityY[player] = readInt(56);
      entityZ[player] = readInt(58);
      return;
    }
    writeInt(54, entityX[player]);
    writeInt(56, entityY[player]);
    writeInt(58, entityZ[player]);
    setFlag(50, level);
  }

  /**
   * Runs one behaviour per type for each visible entity, so off-screen entities do not update;
   * other types only animate.
   */
  private void updateEntities() {
    for (int j = 0; j < visibleCount; j++) {
      byte e = visibleList[j];
      byte type = entityType[e];
      if (type == 2)
        updateEntityDetect(e);
      else if (type == 10 || type == 11 || type == 12)
        updateEntityChase(e);
      else if (type == 21)
        updateEntityWalker(e);
      else if (type == 26)
        updateEntitySpawn(e);
      else if (type == 24)
        updateEntitySpawner(e);
      else if (type == 14)
        updateEntityShot(e);
      else if (type == 23)
        updateEntityBlock(e);
      else if (type == 7 || type == 8 || type == 9)
        updateEntityHit(e);
      else if (type == 22)
        updateEntityPatrol(e);
      else if (type == 20)
        updateEntityChild(e);
      else if (type == 36)
        updateEntityBounce(e);
      else if (type == 37)
        updateEntityReward(e);
      else if (type == 39)
        updateEntityProjectile(e);
      else if (type == 15 || type == 16 || type == 3)
        updateEntityNpc(e);
      else if (type == 27)
        updateEntityTrigger(e);
      else if (type == 25 || type == 33)
        updateEntityBoss(e);
      else if (type == 17)
        updateEntityFollower(e);
      else if (type == 0)
        updateEntityMovement(e);
    }
  }

  /**
   * Removes each slot listed for this level in the removed list; slot numbers match because
   * records always load into the same slots.
   */
  private void removeCollectedEntities() {
    int count = readInt(60);
    int addr = 62;
    for (int l = 0; l < count; l++) {
      if (getFlag(addr) == level)
        removeEntity(getFlag(addr + 1));
      addr += 2;
    }
  }

  /**
   * Points the entity at the start of animation anim's script (little-endian address at
   * animTableOffset + anim * 2). Returns at once when anim already plays, so calling it every
   * frame does not restart the animation.
   */
  private void setAnimation(int i, int anim) {
    if (entityAnim[i] == (byte) anim)
      return;
    entityAnim[i] = (byte) anim;
    int addr = animTableOffset + anim * 2;
    entityScriptPos[i] = unsigned(animData[addr + 0]) + unsigned(animData[addr + 1]) * 256;
  }

  /**
   * Switches to anim at the same distance into its script: 12 bytes into the old one becomes 12
   * bytes (three steps) into the new, so paired animations need matching layouts.
   */
  private void setAnimTransition(int i, int anim) {
    if (entityAnim[i] == (byte) anim)
      return;
    int oldAddr = animTableOffset + entityAnim[i] * 2;
    int progress = entityScriptPos[i] - (unsigned(animData[oldAddr + 0]) + unsigned(animData[oldAddr + 1]) * 256);
    int newAddr = animTableOffset + anim * 2;
    entityScriptPos[i] = unsigned(animData[newAddr + 0]) + unsigned(animData[newAddr + 1]) * 256;
    entityScriptPos[i] += progress;
    entityAnim[i] = (byte) anim;
  }

  /**
   * Draws the 26-px dialog strip at the bottom of the play area: the title and dialogText
   * scrolling left from marqueeX, dropping leading chars once fully off and restarting at 128
   * after the end. Left scrolls 4 px per frame, right 1, otherwise 2. Fire closes it: a message or
   * a -1 state goes to 0, an entity's talk goes to -1 so the entity reacts on its next update.
   */
  private void drawDialog() {
    if (dialogEntity == 0)
      return;
    int savedKeys = keyState;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setClip(playX, playY + 102, 128, 26);
    graphics.setColor(0);
    graphics.fillRect(playX, playY + 102, 128, 26);
    graphics.setFont(font);
    graphics.setColor(16777215);
    graphics.drawString(dialogTitle, playX + 1, playY + 103, Graphics.TOP | Graphics.LEFT);
    int charw = font.charWidth(dialogText.charAt(marqueeIndex));
    // E.g. width 6 with marqueeX -7: the char is dropped and marqueeX becomes -1.
    if (charw < -marqueeX) {
      marqueeX += charw;
      marqueeIndex++;
      if (marqueeIndex >= dialogText.length()) {
        marqueeX = 128;
        marqueeIndex = 0;
      }
    }
    graphics.drawSubstring(dialogText, marqueeIndex, dialogText.length() - marqueeIndex, playX + marqueeX,
        playY + 104 + 11, Graphics.TOP | Graphics.LEFT);
    if ((savedKeys & 8) != 0)
      marqueeX -= 4;
    else if ((savedKeys & 2) != 0)
      marqueeX--;
    else
      marqueeX -= 2;
    if ((savedKeys & 0x10) != 0) {
      if (dialogEntity == player)
        dialogEntity = 0;
      else if (dialogEntity == -1) {
        dialogEntity = 0;
      } else {
        dialogEntity = -1;
      }
      dialogTitle = null;
      dialogText = null;
      clearKeyState();
      clearPressedKeys();
    }
    font = null;
    System.gc();
  }

  /**
   * Stops the single Sound and plays clip with gain and loops; the data is re-initialised only
   * when the clip changed. Gain 0 records the clip without playing it.
   */
  private void playSound(byte clip, int gain, int loops) {
    if (clip > soundClipCount)
      return;
    if (soundClips[clip] == null)
      return;
    if (sound == null)
      return;
    sound.stop();
    if (currentClip != clip)
      sound.init(soundClips[clip], 1);
    if (gain != 0) {
      sound.setGain(gain);
      sound.play(loops);
    }
    currentClip = clip;
    soundLoops = loops;
  }

  /**
   * 64-px bar at the bottom of the play area: remaining = switchTimer * 64 / 400, so 200 frames
   * left gives 32 and 32. When the timer ends, updateSwitches(-1) releases every pressed switch.
   */
  private void drawSwitchTimer() {
    int remaining = switchTimer * 64 / 400;
    int elapsed = 64 - remaining;
    graphics.setClip(playX, playY, 128, 128);
    graphics.setColor(65280);
    graphics.fillRect(playX + 32, playY + 123, remaining, 3);
    graphics.setColor(16711680);
    graphics.fillRect(playX + 32 + remaining, playY + 123, elapsed, 3);
    switchTimer--;
    if (switchTimer == 0)
      updateSwitches(-1);
  }

  /**
   * Aims the camera so (x, y) sits at the play-area centre, 5 px lower in the view; scrollCamera
   * limits the step.
   */
  private void centerOn(int x, int y) {
    scrollCamera(x - 64, y - 64 - 5);
  }

  /**
   * Copies the 128x128 view from the wrap-around tileBuffer in up to four pieces, split where
   * camera position mod 136 wraps. With cameraX 100 the first piece is 36 wide and the next 92
   * columns come from buffer x 0.
   */
  private void drawMapTiles() {
    int srcx = cameraX % tileBufferWidth;
    int srcy = cameraY % tileBufferHeight;
    int wrapWidth = 0;
    int rowOffset = srcy * tileBufferWidth;
    int width = tileBufferWidth - srcx;
    if (width > 128) {
      width -= width - 128;
    }
    int height = tileBufferHeight - srcy;
    if (height > 128) {
      height -= height - 128;
    }
    directGraphics.drawPixels(tileBuffer, true, srcx + rowOffset, tileBufferWidth, playX, playY, width, height, 0, 4444);
    if (width < 128) {
      wrapWidth = 128 - width;
      directGraphics.drawPixels(tileBuffer, true, rowOffset, tileBufferWidth, playX + width, playY, wrapWidth, height, 0, 4444);
    }
    if (height < 128) {
      int wrapHeight = 128 - height;
      directGraphics.drawPixels(tileBuffer, true, srcx, tileBufferWidth, playX, playY + height, width, wrapHeight, 0, 4444);
      if (width < 128) {
        directGraphics.drawPixels(tileBuffer, true, 0, tileBufferWidth, playX + width, playY + height, wrapWidth, wrapHeight, 0, 4444);
      }
    }
  }

  private void releaseTileBuffers() {
    blockTiles = null;
    mapBlocks = null;
    tilePixels = null;
    tileCollision = null;
    tileBuffer = null;
    System.gc();
  }

  /**
   * Applies the step to mapX, mapY and returns the height change at the new point, setting
   * collisionType and collisionTile. Steps leaving the map are zeroed. The point selects a block,
   * a tile in it, a quarter of that tile and a side from the move; tileCollision gives the kind.
   * Kinds below 5 and 10 are open, 8 blocks (-999) unless dashing, 9 returns 0, 6, 7, 12 and 13
   * slope moveY by half the move, and the rest walk up or down.
   */
  private int moveCollision() {
    slopeOffset = 0;
    int nextX = mapX + moveX - moveZ;
    int nextY = mapY + moveY + (moveX + moveZ >> 1);
    if (nextX < 0 || nextX >= mapWidth || nextY < 0 || nextY >= mapHeight) {
      moveZ = 0;
      moveY = 0;
      moveX = 0;
    }
    mapX += moveX - moveZ;
    mapY += moveY + (moveX + moveZ >> 1);
    // E.g. mapX 45, mapY 21: block (1, 1), tile column 1 row 0 inside it, quarter 3 since both 45
    // & 7 and 21 & 7 are 5, above 4.
    int bx0 = mapX >> 3;
    int by0 = mapY >> 3;
    int bx1 = bx0 & 3;
    int by1 = by0 & 1;
    int cbx = bx0 >> 2;
    int cby = by0 >> 1;
    int cbi = cbx + cby * mapColumns;
    // Side 0 for -x, 3 for +x, 2 for +z, 1 for -z; a z move overrides an x move.
    int sideAxis = 0;
    if (moveX > 0)
      sideAxis = 3;
    if (moveX < 0)
      sideAxis = 0;
    if (moveZ > 0)
      sideAxis = 2;
    if (moveZ < 0)
      sideAxis = 1;
    int tileVariant = (mapBlocks[cbi] << 3) + bx1 + (by1 << 2);
    byte subtile = blockTiles[tileVariant];
    collisionTile = subtile;
    int quarter = 0;
    if ((mapX & 7) > 4)
      quarter = 1;
    if ((mapY & 7) > 4)
      quarter += 2;
    byte kind = tileCollision[(subtile << 4) + (quarter << 2) + sideAxis];
    if (kind == 3)
      updateSwitches(cbi);
    // Dashing into kind 8 replaces the block with block 5, redraws, and passes through.
    if (kind == 8 && dashTimer != 0) {
      mapBlocks[cbi] = 5;
      redrawViewRows();
      kind = 0;
    }
    collisionType = kind;
    if (kind >= 5 && kind != 10) {
      if (kind == 8)
        return -999;
      if (kind == 9)
        return 0;
      if (kind != 7 && kind != 6) {
        if (kind != 13 && kind != 12) {
          // follow stairs up or down until a walkable tile is found
          int climb = 0;
          int steps = 0;
          // Kind 15 climbs +4 per step downward, others -4 upward; each step flips the quarter's
          // half and moves one tile row every second step, until an open kind appears. Kind 11
          // blocks, kind 8 ends with the climb so far, and leaving the map or more than 30 upward
          // steps blocks. Switch tiles 73 and 74 on the way are pressed.
          do {
            if (kind == 15) {
              climb += 4;
              if ((quarter & 2) != 0) {
                if (++by1 >= 2) {
                  cby++;
                  if (cby >= mapRows) {
                    moveZ = 0;
                    moveY = 0;
                    moveX = 0;
                    return -999;
                  }
                  cbi += mapColumns;
                  by1 = 0;
                  tileVariant = (mapBlocks[cbi] << 3) + bx1 + 0;
                } else {
                  tileVariant += 4;
                }
                subtile = blockTiles[tileVariant];
              }
            } else {
              if (++steps > 30) {
                moveZ = 0;
                moveY = 0;
                moveX = 0;
                return -999;
              }
              climb -= 4;
              if ((quarter & 2) == 0) {
                if (--by1 < 0) {
                  if (--cby < 0) {
                    moveZ = 0;
                    moveY = 0;
                    moveX = 0;
                    return -999;
                  }
                  cbi -= mapColumns;
                  by1 = 1;
                  tileVariant = (mapBlocks[cbi] << 3) + bx1 + 4;
                } else {
                  tileVariant -= 4;
                }
                subtile = blockTiles[tileVariant];
              }
            }
            if (subtile == 73 || subtile == 74) {
              updateSwitches(cbi);
            }
            quarter ^= 2;
            kind = tileCollision[(subtile << 4) + (quarter << 2) + sideAxis];
            collisionType = kind;
            if (kind == 11) {
              return -999;
            }
            if (kind == 8) {
              return climb;
            }
          } while (kind >= 5 && kind != 10);
          return climb;
        }
        moveY += moveX >> 1;
        slopeOffset = moveY;
        return 0;
      }
      moveY += moveZ >> 1;
      slopeOffset = moveY;
      return 0;
    }
    return 0;
  }

  /**
   * Tests the player's next position, and the shot's when it flies, against each visible entity
   * and applies contact effects: shots damage enemies within 15 (y distance halved), touches hurt
   * the player or mark entities with flag 8, and some entities block. Returns -999 when the player
   * is blocked, else 0.
   */
  private int checkEntityCollision() {
    int px = entityX[player] + moveX;
    int py = entityY[player] + moveY - airHeight + jumpHeight;
    int pz = entityZ[player] + moveZ;
    int shotZ = -99999;
    int shotY = -99999;
    int shotX = -99999;
    // A hidden shot stays at -99999 so no distance test matches it.
    if ((entityFlags[projectile] & 2) == 0) {
      shotX = entityX[projectile];
      shotY = entityY[projectile];
      shotZ = entityZ[projectile];
    }
    int n = 0;
    byte e;
    while (true) {
      if (n >= visibleCount) {
        lastBlocker = -1;
        return 0;
      }
      e = visibleList[n];
      byte type = entityType[e];
      entityFlags[n] &= 0xf7;
      // Types 10-12: a dashing player marks 10 and 11 instead of being blocked; 12 hurts for 25
      // and blocks. Shots damage 11 and 12; type 10 loses hit points only to a power-2 shot,
      // without the hit timer.
      if (type == 10 || type == 11 || type == 12) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15) {
          if (type == 11 || type == 12) {
            damageEntity(e, projectilePower);
          }
          if (type == 10 && projectilePower == 2) {
            entityParamC[e] -= projectilePower;
            if (entityParamC[e] <= 0) {
              entityFlags[e] |= 8;
              return 0;
            }
          }
        }
        if ((dx = px - entityX[e]) < 5 && dx > -5 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          if (type != 10 && type != 11 || dashTimer == 0) {
            if (type == 12) {
              applyPlayerHit(25);
            }
            // lastBlocker lets the player leave an entity it was standing in: a standing overlap
            // records it and later checks against it pass.
            if (lastBlocker == e) {
              return 0;
            }
            if (moveX == 0 && moveZ == 0) {
              lastBlocker = e;
            }
            return -999;
          }
          entityFlags[e] |= 8;
          return 0;
        }
      }
      if (type == 2) {
        int dx;
        int dz;
        int dy;
        if ((dx = px - entityX[e]) < 5 && dx > -5 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          entityFlags[e] |= 8;
        }
      }
      if (type == 21) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15) {
          damageEntity(e, projectilePower);
        }
        if ((dx = px - entityX[e]) < 5 && dx > -5 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          applyPlayerHit(25);
        }
      }
      // A shot on any part, or a touch on the head after animation 45, marks the boss slot hit;
      // touching a part before that costs 50.
      if (type == 25 || type == 33) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15 && entityAnim[e] != 45) {
          entityFlags[boss] |= 8;
        }
        if ((dx = px - entityX[e]) < 5 && dx > -5 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          if (entityAnim[e] != 45) {
            applyPlayerHit(50);
          } else {
            entityFlags[boss] |= 8;
          }
        }
      }
      // Type 24 hurts for 35 unless the player dashes into it, which removes it.
      if (type == 24) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15) {
          damageEntity(e, projectilePower);
        }
        if ((dx = px - entityX[e]) < 5 && dx > -5 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          if (dashTimer == 0) {
            applyPlayerHit(35);
          } else {
            removeEntity(e);
          }
        }
      }
      // Type 14 tests within 10; after switching to animation 50 distances are halved, widening
      // the range to 20, and a touch costs 50. Before that a touch only marks it.
      if (type == 14) {
        int dx = px - entityX[e];
        if (entityAnim[e] == 50) {
          dx /= 2;
        }
        if (dx < 10 && dx > -10) {
          int dz = pz - entityZ[e];
          if (entityAnim[e] == 50) {
            dz /= 2;
          }
          if (dz < 10 && dz > -10) {
            int dy = py - entityY[e];
            if (entityAnim[e] == 50) {
              dy /= 2;
            }
            if (dy < 10 && dy > -10) {
              if (entityAnim[e] == 50) {
                applyPlayerHit(50);
              } else {
                entityFlags[e] |= 8;
              }
            }
          }
        }
      }
      if (type == 23) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15) {
          damageEntity(e, projectilePower);
        }
        if ((dx = px - entityX[e]) < 7 && dx > -7 && (dz = pz - entityZ[e]) < 7 && dz > -7
            && (dy = py - entityY[e]) < 7 && dy > -7) {
          applyPlayerHit(50);
        }
      }
      // Types 7-9 block unless bit 1, 2 or 4 of flag 46 is held; with it a touch marks them for
      // collection.
      if (type == 7 || type == 8 || type == 9) {
        int dx;
        int dz;
        int dy;
        if ((dx = px - entityX[e]) < 7 && dx > -7 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          int keyBit = 0;
          if (type == 7) {
            keyBit = 1;
          }
          if (type == 8) {
            keyBit = 2;
          }
          if (type == 9) {
            keyBit = 4;
          }
          if ((getFlag(46) & keyBit) == 0) {
            if (lastBlocker == e) {
              return 0;
            }
            if (moveX == 0 && moveZ == 0) {
              lastBlocker = e;
            }
            return -999;
          }
          entityFlags[e] |= 8;
        }
      }
      if (type == 26) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15) {
          damageEntity(e, projectilePower);
        }
      }
      if (type == 37 || type == 27) {
        int dx;
        int dz;
        int dy;
        if ((dx = px - entityX[e]) < 7 && dx > -7 && (dz = pz - entityZ[e]) < 7 && dz > -7
            && (dy = py - entityY[e]) < 7 && dy > -7) {
          entityFlags[e] |= 8;
        }
      }
      if (type == 22) {
        int dx;
        int dz;
        int dy;
        if ((dx = shotX - entityX[e]) < 15 && dx > -15 && (dz = shotZ - entityZ[e]) < 15 && dz > -15
            && (dy = shotY - entityY[e] >> 1) < 15 && dy > -15) {
          damageEntity(e, projectilePower);
        }
        if ((dx = px - entityX[e]) < 5 && dx > -5 && (dz = pz - entityZ[e]) < 5 && dz > -5
            && (dy = py - entityY[e]) < 5 && dy > -5) {
          applyPlayerHit(25);
        }
      }
      if (type == 20) {
        int dx;
        int dz;
        int dy;
        if ((dx = px - entityX[e]) < 15 && dx > -15 && (dz = pz - entityZ[e]) < 15 && dz > -15
            && (dy = py - entityY[e]) < 15 && dy > -15) {
          entityFlags[e] |= 8;
          applyPlayerHit(25);
        }
      }
      // Types 15, 16 and 3 end the scan within 10; the code after the loop marks them touched and
      // blocks with the same lastBlocker rule.
      if (type == 15 || type == 16 || type == 3) {
        int dx;
        int dz;
        int dy;
        if ((dx = px - entityX[e]) < 10 && dx > -10 && (dz = pz - entityZ[e]) < 10 && dz > -10
            && (dy = py - entityY[e]) < 10 && dy > -10) {
          break;
        }
      }
      n++;
    }
    if (lastBlocker == e) {
      return 0;
    }
    if (moveX == 0 && moveZ == 0) {
      lastBlocker = e;
    }
    entityFlags[e] |= 8;
    return -999;
  }

  /**
   * Loads the map of levelNo. Levels 1-2 use tileset t1, 3-4 use t2 and the rest t3. t0 is the
   * shared collision table (16 bytes per tile), and m0 holds block definitions (3 skipped bytes,
   * then 8 tile numbers). l holds each level's block grid, with earlier levels skipped. mapWidth
   * is columns * 32 px and mapHeight rows * 16 px.
   */
  private void loadMapStage(int levelNo) {
    tilesetNo = 3;
    if (levelNo != 1 && levelNo != 2) {
      if (levelNo == 3 || levelNo == 4) {
        tilesetNo = 2;
      }
    } else {
      tilesetNo = 1;
    }
    tilesetImage = loadPixels("t" + tilesetNo, (short) 3855);
    int tilesX = imageWidth / 8;
    int tilesY = imageHeight / 8;
    tilePixels = new short[tilesetImage.length];
    // rearrange the tileset so each 8x8 tile is contiguous
    for (int tileRow = 0; tileRow < tilesY; tileRow++) {
      for (int tileColumn = 0; tileColumn < tilesX; tileColumn++) {
        for (int line = 0; line < 8; line++) {
          System.arraycopy(tilesetImage, tileRow * tilesX * 8 * 8 + tileColumn * 8 + line * tilesX * 8, tilePixels,
              (tileRow * tilesX + tileColumn) * 8 * 8 + line * 8, 8);
        }
      }
    }
    tilesetImage = null;
    System.gc();
    tileCollision = new byte[tilesX * tilesY * 16];
    InputStream collisionStream = openResource("t0");
    readBytes(collisionStream, tileCollision, 0, tilesX * tilesY * 16);
    closeStream(collisionStream);
    InputStream blockStream = openResource("m0");
    byte blockCount = readByte(blockStream);
    blockTiles = new byte[blockCount * 4 * 2];
    for (int b = 0; b < blockCount; b++) {
      skipBytes(blockStream, 2);
      readByte(blockStream);
      readBytes(blockStream, blockTiles, b * 4 * 2, 8);
    }
    closeStream(blockStream);
    InputStream levelStream = openResource("l");
    for (int n = 0; n <= levelNo; n++) {
      skipBytes(levelStream, 1);
      mapColumns = readByte(levelStream);
      mapRows = readByte(levelStream);
      mapSize = mapColumns * mapRows;
      readByte(levelStream);
      if (n < levelNo) {
        skipBytes(levelStream, mapSize);
      } else {
        mapBlocks = new byte[mapSize];
        readBytes(levelStream, mapBlocks, 0, mapSize);
      }
    }
    closeStream(levelStream);
    // 17 tiles per axis is one more than the 16 a 128-px view spans, so a partly scrolled view and
    // the incoming row or column fit.
    tileColumns = 17;
    tileBufferWidth = tileColumns * 8;
    playX = (canvasWidth - 128) / 2;
    tileRows = 17;
    tileBufferHeight = tileRows * 8;
    playY = (canvasHeight - 128) / 2;
    tileBuffer = new short[tileColumns * 8 * tileRows * 8];
    mapWidth = mapColumns * 4 * 8;
    mapHeight = mapRows * 2 * 8;
    cameraX = 0;
    cameraY = 0;
    tileRowStride = tileColumns << 6;
    tileLineStride = tileColumns << 3;
    switchTotal = 0;
    // On level 0, arriving through exit 41, 61 or 71 sets bit 1, 8 or 4 of its state and shows
    // message -1; pendingDialog keeps it because loadLevelEntities clears dialogEntity later.
    if (level == 0) {
      int opened = getFlag(10);
      if (targetDoor == 41)
        opened |= 1;
      if (targetDoor == 61)
        opened |= 8;
      if (targetDoor == 71)
        opened |= 4;
      if (opened != getFlag(10)) {
        showMessage(-1);
        pendingDialog = dialogEntity;
      }
      setFlag(10, opened);
    }
    applyLevelDecor();
    // Counts switch blocks (71).
    for (int i = 0; i < mapColumns * mapRows; i++)
      if (mapBlocks[i] == 71)
        switchTotal++;
    switchesLeft = switchTotal;
    switchTimer = 0;
    System.gc();
  }

  /**
   * i <= 0 resets: pressed switches (72) go back to 71 and the count is restored. Otherwise block
   * i becomes 72, the 400-frame timer restarts, and pressing the last one sets the level state and
   * applies its blocks. The view is redrawn either way.
   */
  private void updateSwitches(int i) {
    if (i <= 0) {
      for (int j = 0; j < mapColumns * mapRows; j++)
        if (mapBlocks[j] == 72) {
          mapBlocks[j] = 71;
        }
      switchesLeft = switchTotal;
      switchTimer = 0;
    } else {
      mapBlocks[i] = 72;
      switchTimer = 400;
      switchesLeft--;
      if (switchesLeft == 0) {
        switchTimer = 0;
        setFlag(10 + level, 1);
        applyLevelDecor();
        showMessage(-1);
      }
    }
    redrawViewRows();
  }

  /**
   * Clamps the target to the map, moves at most 8 px per axis, and refreshes the tile column and
   * row that came into view on the leading edges; with at most 8 px per call, one column and one
   * row cover what entered. viewLeft and the rest widen the camera by 24 px.
   */
  private void scrollCamera(int x, int y) {
    if (x < 0)
      x = 0;
    if (y < 0)
      y = 0;
    if (x > mapWidth - 128)
      x = mapWidth - 128;
    if (y > mapHeight - 128)
      y = mapHeight - 128;
    int forwardX;
    if (cameraX <= x) {
      forwardX = 1;
      if (cameraX + 8 < x)
        x = cameraX + 8;
    } else {
      forwardX = 0;
      if (cameraX - 8 > x)
        x = cameraX - 8;
    }
    cameraX = x;
    int forwardY;
    if (cameraY <= y) {
      forwardY = 1;
      if (cameraY + 8 < y)
        y = cameraY + 8;
    } else {
      forwardY = 0;
      if (cameraY - 8 > y)
        y = cameraY - 8;
    }
    cameraY = y;
    if (forwardX == 0)
      fillTileColumn(cameraX, cameraY);
    else
      fillTileColumn(cameraX + 128, cameraY);
    if (forwardY == 0)
      fillTileRow(cameraX, cameraY);
    else
      fillTileRow(cameraX, cameraY + 128);
    viewLeft = cameraX - 24;
    viewTop = cameraY - 24;
    viewRight = cameraX + 128 + 24;
    viewBottom = cameraY + 128 + 24;
  }

  /**
   * Applies block patches from "dl" for the stages set in this level's state flag (10 + level):
   * level 0 has four independent bits, levels 1, 3, 5 and 7 one or two patches. After a patch on
   * levels 1, 3 (bit 1), 5 or 7, every switch block 71 becomes 72, showing them pressed.
   */
  private void applyLevelDecor() {
    int changed = 0;
    int levelState = getFlag(10 + level);
    if (level == 0) {
      if ((levelState & 1) != 0)
        loadDecor(0, 8, 24);
      if ((levelState & 8) != 0)
        loadDecor(1, 9, 16);
      if ((levelState & 4) != 0)
        loadDecor(2, 9, 6);
      if ((levelState & 2) != 0)
        loadDecor(3, 21, 20);
    }
    if (level == 1 && levelState != 0) {
      loadDecor(4, 18, 23);
      loadDecor(5, 32, 31);
      changed++;
    }
    if (level == 3 && (levelState & 1) != 0) {
      loadDecor(6, 16, 15);
      changed++;
    }
    if (level == 3 && (levelState & 2) != 0)
      loadDecor(7, 9, 23);
    if (level == 5 && levelState != 0) {
      loadDecor(8, 25, 22);
      changed++;
    }
    if (level == 7 && levelState != 0) {
      loadDecor(9, 10, 23);
      changed++;
    }
    if (changed != 0) {
      for (int k = 0; k < mapColumns * mapRows; k++)
        if (mapBlocks[k] == 71)
          mapBlocks[k] = 72;
    }
  }

  /**
   * Patch patchNo of dl is one skipped byte, width and height in blocks, one more skipped byte,
   * then w * h block numbers. They are written row by row starting at (column, row).
   */
  private void loadDecor(int patchNo, int column, int row) {
    InputStream stream = openResource("dl");
    for (int n = 0; n <= patchNo; n++) {
      skipBytes(stream, 1);
      byte w = readByte(stream);
      byte h = readByte(stream);
      int size = w * h;
      skipBytes(stream, 1);
      if (n >= patchNo) {
        int addr = row * mapColumns + column;
        for (int r = 0; r < h; r++) {
          for (int c = 0; c < w; c++)
            mapBlocks[addr + c] = readByte(stream);
          addr += mapColumns;
        }
      } else {
        skipBytes(stream, size);
      }
    }
    closeStream(stream);
    System.gc();
  }

  /**
   * Jumps the camera without the 8-px limit and redraws every buffer row; used after loading and
   * teleporting. Setting cameraX first lets scrollCamera's step limit pass.
   */
  private void centerCamera(int x, int y) {
    cameraX = x - 64;
    cameraY = y - 64 - 5;
    scrollCamera(cameraX, cameraY);
    redrawViewRows();
  }

  /**
   * Copies 8x8 tile tileIndex into buffer cell (x, y): 8 rows of 8 shorts, source rows 8 apart,
   * buffer rows tileLineStride apart. blockTiles holds signed bytes, so tiles 128-255 arrive
   * negative and are wrapped back.
   */
  private void copyTile(int x, int y, int tileIndex) {
    if (tileIndex < 0)
      tileIndex += 256;
    int src = tileIndex << 6;
    int dst = (x << 3) + y * tileRowStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
    src += 8;
    dst += tileLineStride;
    System.arraycopy(tilePixels, src, tileBuffer, dst, 8);
  }

  /**
   * Refills all 17 buffer rows from the camera position.
   */
  private void redrawViewRows() {
    for (int j = 0; j < tileRows; j++)
      fillTileRow(cameraX, cameraY + (j << 3));
  }

  /**
   * Fills one buffer row with up to 17 tiles from map pixel (x, y), walking right through blocks
   * and wrapping the buffer column at 17. Negative coordinates are taken as positive and y is
   * clamped to the map; count stops at the map's right edge, so 256 wide from x 120 gives (255 -
   * 120) >> 3 = 16.
   */
  private void fillTileRow(int x, int y) {
    if (x < 0)
      x = -x;
    if (y < 0)
      y = -y;
    if (y >= mapHeight)
      y = mapHeight - 1;
    int tileX = x >> 3;
    int bufX = tileX % tileColumns;
    int tileY = y >> 3;
    int bufY = tileY % tileRows;
    int subX = tileX & 3;
    int subY = tileY & 1;
    int blockIndex = (tileX >> 2) + (tileY >> 1) * mapColumns;
    int tileAddr = (mapBlocks[blockIndex] << 3) + subX + (subY << 2);
    int count = mapWidth - 1 - x >> 3;
    if (count >= tileColumns)
      count = tileColumns;
    for (int n = 0; n < count; n++) {
      copyTile(bufX, bufY, blockTiles[tileAddr]);
      bufX++;
      if (bufX == tileColumns)
        bufX = 0;
      if (++subX == 4) {
        blockIndex++;
        subX = 0;
        tileAddr = (mapBlocks[blockIndex] << 3) + 0 + (subY << 2);
      } else {
        tileAddr++;
      }
    }
  }

  /**
   * Column version of fillTileRow: walks down through blocks, wraps the buffer row at 17, clamps
   * x, and stops at the map's bottom edge.
   */
  private void fillTileColumn(int x, int y) {
    if (x < 0)
      x = -x;
    if (y < 0)
      y = -y;
    if (x >= mapWidth)
      x = mapWidth - 1;
    int tileX = x >> 3;
    int bufX = tileX % tileColumns;
    int tileY = y >> 3;
    int bufY = tileY % tileRows;
    int subX = tileX & 3;
    int subY = tileY & 1;
    int blockIndex = (tileX >> 2) + (tileY >> 1) * mapColumns;
    int tileAddr = (mapBlocks[blockIndex] << 3) + subX + (subY << 2);
    int count = mapHeight - 1 - y >> 3;
    if (count >= tileRows)
      count = tileRows;
    for (int n = 0; n < count; n++) {
      copyTile(bufX, bufY, blockTiles[tileAddr]);
      bufY++;
      if (bufY == tileRows)
        bufY = 0;
      if (++subY == 2) {
        blockIndex += mapColumns;
        subY = 0;
        tileAddr = (mapBlocks[blockIndex] << 3) + subX + 0;
      } else {
        tileAddr += 4;
      }
    }
  }

  /**
   * Reads two clips from "ott", 155 and 35 bytes, into slots 0 and 1; paint loops clip 0 while
   * musicOn is set and events play clip 1. An IOException leaves the rest unloaded.
   */
  private void loadSfxTable() {
    setupSounds(2, 2);
    try {
      InputStream stream = getClass().getResourceAsStream("ott");
      setupSoundClip(0, stream, 155);
      setupSoundClip(1, stream, 35);
      stream.close();
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Inserts newScore into the three descending slots: each slot it beats takes it, and the
   * displaced entry moves on down. Slots 80, 50, 20 with a new 60 become 80, 60, 50; ties do not
   * displace. newName is reused for the displaced names, so the caller's buffer is changed, then
   * the save is written.
   */
  private void recordScore(int newScore, StringBuffer newName) {
    StringBuffer displacedName = new StringBuffer();
    for (int i = 0; i < 3; i++)
      if (newScore > getScoreValue(i)) {
        int displacedScore = getScoreValue(i);
        displacedName.append(getNameBuffer(i));
        setScoreValue(i, newScore);
        setNameBuffer(i, newName);
        newScore = displacedScore;
        newName.delete(0, newName.length());
        newName.append(displacedName);
        displacedName.delete(0, displacedName.length());
      }
    saveDirty++;
    saveRecord("sav");
  }

  /**
   * Three bytes as chars: slot -1 is the current player at 5, slots 0-2 the high-score names at
   * 970 + 5 * slot.
   */
  private StringBuffer getNameBuffer(int slot) {
    StringBuffer name = new StringBuffer();
    int addr;
    if (slot == -1)
      addr = 5;
    else
      addr = 970 + 5 * slot;
    name.append((char) unsigned(saveData[addr + 0]));
    name.append((char) unsigned(saveData[addr + 1]));
    name.append((char) unsigned(saveData[addr + 2]));
    return name;
  }

  /**
   * Save bytes read as 0-255.
   */
  private int getFlag(int addr) {
    return unsigned(saveData[addr]);
  }

  /**
   * Little-endian with a signed high byte: slot -1 at 8, slots 0-2 at 973 + 5 * slot.
   */
  private int getScoreValue(int slot) {
    int addr;
    if (slot == -1)
      addr = 8;
    else
      addr = 973 + 5 * slot;
    return unsigned(saveData[addr + 0]) + 256 * saveData[addr + 1];
  }

  private int readInt(int addr) {
    return unsigned(saveData[addr]) + saveData[addr + 1] * 256;
  }

  /**
   * mode 0 copies record 1 of the store into saveData, or writes a default save when the store
   * cannot be opened.
   */
  private void loadRecord(String name, int mode) {
    RecordStore store = null;
    if (mode == 0)
      try {
        store = RecordStore.openRecordStore(name, false);
      } catch (RecordStoreException e) {
        store = null;
      }
    // mode == 1 never opens the store. It resets progress bytes 5..969 and keeps settings and the
    // high-score table; only a missing store (mode == 0) also writes default settings and scores.
    if (store == null) {
      if (mode == 0) {
        saveData[1] = 2;
        saveData[2] = 1;
        saveData[3] = 1;
      }
      saveData[5] = 65;
      saveData[6] = 65;
      saveData[7] = 65;
      saveData[8] = 0;
      saveData[9] = 0;
      int addr = 10;
      for (int n = 0; n < 960; n++)
        saveData[addr++] = 0;
      if (mode == 0) {
        for (int slot = 0; slot < 3; slot++) {
          int entry = 970 + slot * 5;
          saveData[entry++] = 65;
          saveData[entry++] = 65;
          saveData[entry] = 65;
          entry = 973 + slot * 5;
          saveData[entry++] = 0;
          saveData[entry] = 0;
        }
      }
      // A fresh save starts with health 100 and flag 50 at 99.
      saveData[51] = 100;
      saveData[50] = 99;
      saveDirty++;
      saveRecord(name);
      return;
    }
    try {
      // Copies record 1 into saveData from offset 0.
      store.getRecord(1, saveData, 0);
      store.closeRecordStore();
      System.gc();
    } catch (RecordStoreException e) {
    }
  }

  private void orFlag(int addr, int bits) {
    saveData[addr] |= (byte) bits;
    saveDirty++;
  }

  /**
   * Writes saveData as record 1, adding an empty record first when the store has none; store
   * errors are ignored and saveDirty is cleared either way.
   */
  public final void saveRecord(String name) {
    if (saveDirty == 0)
      return;
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      for (int i = store.getNumRecords(); i < 1; i++)
        store.addRecord(null, 0, 0);
      store.setRecord(1, saveData, 0, 1000);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    System.gc();
    saveDirty = 0;
  }

  /**
   * Stores the low byte of each of the first three chars.
   */
  private void setNameBuffer(int slot, StringBuffer name) {
    int addr;
    if (slot == -1)
      addr = 5;
    else
      addr = 970 + 5 * slot;
    saveData[addr + 0] = (byte) name.charAt(0);
    saveData[addr + 1] = (byte) name.charAt(1);
    saveData[addr + 2] = (byte) name.charAt(2);
    saveDirty++;
  }

  /**
   * Stored as one byte, so setFlag(50, -1) reads back as 255 through getFlag.
   */
  private void setFlag(int addr, int value) {
    saveData[addr] = (byte) value;
    saveDirty++;
  }

  private void setScoreValue(int slot, int score) {
    int addr;
    if (slot == -1)
      addr = 8;
    else
      addr = 973 + 5 * slot;
    saveData[addr] = (byte) (score & 0xff);
    saveData[addr + 1] = (byte) (score / 256);
    saveDirty++;
  }

  /**
   * Little-endian; 300 becomes 44, 1.
   */
  private void writeInt(int addr, int value) {
    saveData[addr] = (byte) (value & 0xff);
    saveData[addr + 1] = (byte) (value >> 8);
    saveDirty++;
  }

  private void releaseSoundClip(int soundNum) {
    soundClips[soundNum] = null;
    System.gc();
  }

  /**
   * Byte as 0-255: -1 becomes 255.
   */
  private static int unsigned(byte b) {
    if (b < 0)
      return b + 256;
    return b;
  }

  /**
   * 0-255 to a signed byte: 200 becomes -56.
   */
  private static byte toByte(int i) {
    if (i < 128)
      return (byte) i;
    return (byte) (i - 256);
  }

  /**
   * Gain 0 stops the sound; any other gain restarts it with the last loop count.
   */
  final void setVolume(int gain) {
    if (sound != null) {
      if (gain == 0) {
        sound.stop();
        return;
      }
      sound.setGain(gain);
      sound.play(soundLoops);
    }
  }

  /**
   * Opens a message owned by the player. Positive kinds are bits OR'd into flag 34, and the text
   * says how many of the four are missing, or text 37 once all are held. Kind 0 uses text 50,
   * negative kinds text 51.
   */
  private void showMessage(int kind) {
    messageKind = kind;
    dialogTitle = getText(34);
    dialogEntity = player;
    marqueeX = 128;
    if (kind > 0) {
      orFlag(34, kind);
      int missing = 4;
      int keys = getFlag(34);
      if ((keys & 1) != 0)
        missing--;
      if ((keys & 2) != 0)
        missing--;
      if ((keys & 4) != 0)
        missing--;
      if ((keys & 8) != 0)
        missing--;
      if (missing != 0)
        dialogText = getText(35) + " " + missing + " " + getText(36);
      else
        dialogText = getText(37);
    }
    if (kind == 0)
      dialogText = getText(50);
    if (kind < 0)
      dialogText = getText(51);
    clearKeyState();
    clearPressedKeys();
  }

  /**
   * Does nothing while vibration is off; the end time lets updateVibration stop it.
   */
  private void startVibration(int amplitude, long durationMs) {
    if (vibrationOn == 0)
      return;
    try {
      DeviceControl.startVibra(amplitude, durationMs);
    } catch (IllegalStateException e) {
    }
    vibraEndTime = durationMs + System.currentTimeMillis();
    vibrating = 1;
  }

  /**
   * Stops the sound; the argument is not read.
   */
  final void stopSound(int i) {
    if (sound != null) {
      setVolume(0);
      sound.stop();
    }
  }

  final void stopVibration() {
    try {
      DeviceControl.stopVibra();
    } catch (IllegalStateException e) {
    }
    vibrating = 0;
  }

  /**
   * Reads string id: a little-endian offset from the two-byte table at id * 2, then a length byte
   * and 16-bit big-endian chars. Also resets marqueeIndex, so callers drawing beside a running
   * dialog must save it.
   */
  private String getText(int id) {
    marqueeIndex = 0;
    int header = id << 1;
    int addr = unsigned(textData[header++]) + (unsigned(textData[header]) << 8);
    StringBuffer text = new StringBuffer();
    int len = unsigned(textData[addr++]);
    while (len > 0) {
      len--;
      int charHi = unsigned(textData[addr++]) << 8;
      int charLo = unsigned(textData[addr++]);
      text.append((char) (charHi + charLo));
    }
    return text.toString();
  }

  /**
   * Projects world (x, y, z) to map pixels: x - z across, (x + z) / 2 + y + mapHeight down. (40,
   * 0, 10) on a 64-px-tall map gives (30, 89).
   */
  private void toScreen(int x, int y, int z) {
    screenPosX = x - z;
    screenPosY = (x + z >> 1) + y + mapHeight;
  }

  private void updateVibration() {
    if (vibrating == 1 && System.currentTimeMillis() > vibraEndTime)
      stopVibration();
  }

  /**
   * Centres a view of at most w x h in the canvas.
   */
  private void initViewport(int w, int h) {
    main.display.numColors();
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    if (canvasWidth < w) {
      w = canvasWidth;
    }
    if (canvasHeight < h) {
      h = canvasHeight;
    }
    viewX = (canvasWidth - w) / 2;
    viewY = (canvasHeight - h) / 2;
    viewWidth = w;
    viewHeight = h;
  }

  /**
   * When hidden, saves mode and music state, switches to pause mode 8 and silences sound and
   * vibration; the pause screen restores them on pound.
   */
  public final void hideNotify() {
    if (screenMode != 8) {
      savedMode = screenMode;
      screenMode = 8;
      savedMusicOn = musicOn;
      musicOn = 0;
      setVolume(0);
      stopSound(0);
      stopVibration();
    }
  }

  protected final void keyPressed(int keyCode) {
    setKeyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    setKeyReleased(keyCode);
  }

  /**
   * Repeats count as fresh presses.
   */
  protected final void keyRepeated(int keyCode) {
    setKeyPressed(keyCode);
  }

  /**
   * One frame: the pause screen in mode 8, otherwise a music restart check and one state step.
   * States 0-3 show splashes, 20-22 and 30-31 run text menus, 32 and 50-55 load a level over
   * several frames with a progress bar, 60 plays, 70 changes level and 80 returns to the menu.
   * Every path ends by clearing main.repaintPending.
   */
  public final void paint(Graphics g) {
    directGraphics = DirectUtils.getDirectGraphics(g);
    graphics = g;
    frameCounter++;

    if (screenMode == 8) {
      clearScreen(16768519);
      int centerY = canvasHeight / 2;
      int centerX = canvasWidth / 2;
      Font pauseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      if ((frameCounter & 4) != 0) {
        // States below 31 show a fixed string, later ones text 18.
        if (state < 31)
          drawText(graphics, "按 # 键继续", centerX, centerY, 13527808, pauseFont);
        else
          drawText(graphics, getText(18), centerX, centerY, 13527808, pauseFont);
      }
      System.gc();
      if (lastKey == KEY_POUND) {
        screenMode = savedMode;
        musicOn = savedMusicOn;
        clearPressedKeys();
        clearKeyState();
      }
      main.repaintPending = false;
      return;
    }
    if (musicOn != 0 && getSoundState() != 0)
      playSound((byte) 0, volumeLevels[volumeIndex], 0);
    updateVibration();
    switch (state) {
    case 0: // 初始化
      swapKeyState(0);
      random = new Random();
      splash1 = loadImage("s1");
      splash2 = loadImage("s2");
      splash3 = loadImage("s3");
      musicOn = 1;
      timer = System.currentTimeMillis() + 3000L;
      state++;
      break;

    case 1: // 第一个logo
      if (showSplash(timer, 1)) {
        timer = System.currentTimeMillis() + 3000L;
        state++;
      }
      break;

    case 2: // 第二个logo
      if (showSplash(timer, 2)) {
        timer = System.currentTimeMillis() + 3000L;
        state++;
      }
      break;

    case 3: // 第三个logo
      if (showSplash(timer, 3)) {
        releaseSplashImages();
        state = 30;
      }
      break;

    case 20: // 1号文本·初始化
      swapKeyState(0);
      initTextView("ch");
      softkeyMode = 1;
      loadScene(0);
      state++;
      break;

    case 21: { // 1号文本·进行
      int result = updateTextView();
      if (result >= 0) {
        // The returned value minus 1 is saved as the startup choice (flag 4).
        setFlag(4, result - 1);
        state++;
      }
      break;
    }

    case 22: // 1号文本·结束
      textData = null;
      releaseFreeLayoutAndBuffers();
      state = 30;
      break;

    case 30: // 2号文本·初始化
      swapKeyState(0);
      musicOn = 1;
      softkeyMode = 2;
      initTextView("zh");
      loadScene(0);
      state++;
      break;

    case 31: // 2号文本·进行中
      switch (updateTextView()) {
      case -99: // 返回上一级
        releaseFreeLayoutAndBuffers();
        state = 0;
        break;
      case 6: // 退出游戏
        saveRecord("sav");
        main.stopRunning();
        break;
      case 8: // 开始游戏
        loadRecord("sav", 0);
        level = getFlag(50);
        targetDoor = -1;
        playerName = getNameBuffer(-1);
        state++;
        break;
      case 14: // 键入名称完毕
        loadRecord("sav", 1); // 删除旧记录
        setFlag(51, 100);
        writeInt(52, 0);
        level = 0;
        // Stored as 255, so loadLevelEntities sees a new level and saves its start point.
        setFlag(50, -1);
        targetDoor = -1;
        setNameBuffer(-1, nameInput);
        playerName = nameInput;
        saveRecord("sav");
        state++;
        break;
      default:
        break;
      }
      break;

    case 32: // 载入场景开始
      releaseFreeLayoutAndBuffers();
      state = 50;
      playerName = getNameBuffer(-1);
      musicOn = 0;
      setVolume(0);
      stopSound(0);
      break;

    case 50:
      System.gc();
      clearKeyState();
      pendingDialog = 0;
      // Needs two calls, one per frame, for animation data then the sprite sheet, before the
      // status screen can draw sprites.
      loadAssets("a1.anm", "a1.spr", "a1.pal", "a3n");
      if (animData != null && spritePixels != null)
        state++;
      break;

    case 51:
      System.gc();
      frameCounter = 0;
      drawStatusScreen();
      drawLoadBar(10);
      state++;
      break;

    case 52: { // 加载动画/精灵等
      int percentage = loadAssets("a1.anm", "a1.spr", "a1.pal", "a3n");
      // Asset loading fills the first half of the bar.
      drawLoadBar(percentage * 50 / 100);
      System.gc();
      if (percentage == 100)
        state++;
      break;
    }

    case 53: // 加载地图和瓦片数据
      loadMapStage(level);
      drawLoadBar(70);
      System.gc();
      state++;
      break;

    case 54: // 加载实体
      loadLevelEntities(level);
      drawLoadBar(90);
      System.gc();
      state++;
      break;

    case 55:
      // Saves the level so a restart returns here.
      setFlag(50, level);
      saveRecord("sav");
      toScreen(entityX[player], entityY[player], entityZ[player]);
      centerCamera(screenPosX, screenPosY);
      updateVisibleEntities();
      drawLoadBar(100);
      frameCounter = 0;
      // Play starts behind the status screen (mode 1), which the player closes.
      screenMode = 1;
      timer = System.currentTimeMillis();
      random.setSeed(timer);
      System.gc();
      state = 60;
      break;

    case 60:
      handleMenuInput();
      if (screenMode == 0) {
        // The world freezes while a player message is open, except for kind -1.
        if (dialogEntity != player || messageKind == -1) {
          updateEntities();
          updateVisibleEntities();
          centerOn(entityScreenX[player], entityScreenY[player] - airHeight + jumpHeight);
          drawMapTiles();
          drawEntities();
          drawHudCounters();
          if (switchTimer > 0)
            drawSwitchTimer();
          if (pendingDialog != 0) {
            dialogEntity = pendingDialog;
            pendingDialog = 0;
          }
        }
        if (dialogEntity == player)
          drawMessageIcons();
        drawDialog();
      }
      if (screenMode == 1)
        drawStatusScreen();
      if (screenMode == 2)
        drawOptionsScreen();
      if (screenMode == 4)
        drawGameOverScreen();
      if (screenMode == 16)
        drawCenteredMessage();
      // All four bits of flag 34 with no dialog open finish the game: flag 50 becomes 99, 100% is
      // recorded, and the menu returns.
      if (getFlag(34) == 15 && dialogEntity == 0) {
        setFlag(50, 99);
        recordScore(100, playerName);
        state = 80;
      }
      break;

    case 70:
      // timer becomes the seconds spent in the level.
      timer = (System.currentTimeMillis() - timer) / 1000L;
      releaseEntityArrays();
      releaseTileBuffers();
      releaseMapData();
      runGc();
      saveRecord("sav");
      // Reloads through state 50 with the level and targetDoor set by the door.
      state = 50;
      clearKeyState();
      clearPressedKeys();
      break;

    case 80:
      releaseEntityArrays();
      releaseTileBuffers();
      releaseMapData();
      runGc();
      state = 30;
      break;

    default:
      break;
    }
    main.repaintPending = false;
  }

  /**
   * Forces an immediate repaint when the canvas is shown again.
   */
  public final void showNotify() {
    main.repaintPending = false;
    repaint();
    serviceRepaints();
  }

  /**
   * Next char in first..last, wrapping to first, and first for any c outside the group; 'C' in A-C
   * gives 'A'. Clears keys and starts the 20-frame auto-advance.
   */
  private char cycleChar(char c, int first, int last) {
    char next;
    if (c < first) {
      next = (char) first;
    } else {
      next = (char) (c + 1);
    }
    if (next > last) {
      next = (char) first;
    }
    clearPressedKeys();
    clearKeyState();
    repeatTimer = 20;
    return next;
  }
}
