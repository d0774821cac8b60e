/*
 * Runs one card's reveal-and-collect animation. The level constructor copies card data and creates
 * the sprite that every other method uses. placeAt sets the spawn point, and startAnimation
 * triggers a nine-step bounce that update applies. computeTarget picks a destination and sets
 * pickedUp. Each advance call then draws the sprite and steps it toward the target; once it has
 * arrived with pickedUp set, it credits stock or a bonus and sets done.
 */
package com.alnebex.game;

public final class CardMover extends ItemData
{
  // 卡牌图标跳动偏移序列（9帧）
  private byte[] bounceOffsets = new byte[] { 0, -20, -35, -45, -50, -45, -35, -20, 0 };
  // 动画帧计数器
  private int frame;
  // 卡牌目标位置坐标
  int targetX = -1;
  int targetY = -1;

  // 获得的卡牌对应的奖励分数表
  static int[] bonusScores = new int[] { 10, 20, 50 };

  // 卡牌起始坐标
  int startX;
  int startY;
  short stock;
  // 卡牌精灵
  TowerSprite sprite;
  // 卡牌等级/编号
  short kind;
  // 是否已设定收集目标
  boolean pickedUp;
  // 是否已完成飞入
  boolean done;
  // 已经过的时钟
  int elapsed;
  boolean paused;
  boolean unlocked;

  /** 默认构造，初始化为-1帧 */
  public CardMover()
  {
    this.frame = -1;
  }

  /** 按等级初始化卡牌飞入动画效果
   * @param level 卡牌等级 0-4为普通卡，5+为奖励
   */
  public CardMover(short level)
  {
    this.frame = -1;
    this.id = level;
    this.name = GameScene.cards[level].name;
    this.description = GameScene.cards[level].description;
    this.startIndex = GameScene.cards[level].startIndex;
    this.kind = GameScene.cards[level].kind;
    this.endIndex = GameScene.cards[level].endIndex;
    this.sprite = new TowerSprite(this.kind);
    this.done = false;
    this.elapsed = 0;
  }

  /** 卡牌移动中 */
  private boolean isMoving()
  {
    // A target of -1 means no destination; placeAt sets the target equal to the start, so a
    // freshly placed card is not moving.
    return ((this.targetX != -1) && (this.targetY != -1)) && 
       (!isAt(this.targetX, this.targetY));
  }

  /** 更新卡牌飞入动画时钟 */
  public final void update()
  {
    this.sprite.update();
    if (this.frame >= 0)
      if (frame >= bounceOffsets.length) {
        // Steps 0 to 8 are applied; when frame reaches 9 it returns to -1, so startAnimation can
        // restart the bounce.
        frame = -1;
      } else {
        this.sprite.moveY = (this.startY + bounceOffsets[frame]);
        // Divides by bounceOffsets[3], which is -45, so offset -45 gives scale 2.0, -20 gives
        // about 1.44 and 0 gives 1.0.
        this.sprite.scale = (1.0F + bounceOffsets[frame] * 1.0F / bounceOffsets[3]);
        this.frame += 1;
      }

    // The elapsed counter advances only while the shop is closed.
    if (!ShopState.isOpen())
      this.elapsed += 1;
  }

  /** 设置卡牌飞入起始位置坐标 */
  public final void placeAt(int x, int y)
  {
    // The chained assignment makes the start, the target and the sprite position the same point.
    this.sprite.moveX = (this.startX = this.targetX = x);
    this.sprite.moveY = (this.startY = this.targetY = y);
    this.sprite.setFrame((byte)4, false);
    this.sprite.posX += this.sprite.moveX;
    this.sprite.posY += this.sprite.moveY;
    this.sprite.nextState = (this.sprite.state = -2);
    this.sprite.facing = 2;
    this.sprite.frameCounter = 0;
    this.sprite.visible = true;
    this.sprite.attacking = false;
    this.sprite.holdTimer = 0;
    // The clip size is read from entry 4, the same index as the frame set just above.
    int[] attackClip = Renderer.decodeOffsets(PakReader.clipData[this.sprite.spriteId][4]);
    this.sprite.clipWidth = attackClip[2];
    this.sprite.spriteHeight = attackClip[3];
  }

  /** 每帧渲染卡牌飞入动画，并推进移动/播放音效 */
  public final void advance()
  {
    // The sprite gets a larger draw key while it is in flight or in state -1.
    if ((isMoving()) || (this.sprite.state == -1))
      this.sprite.draw(this.sprite.moveY + 5000);
    else
      this.sprite.draw(this.sprite.moveY + 1000);

    if (isMoving()) 
    {
      int targetTX = this.targetX;
      int targetTY = this.targetY;
      int deltaX = targetTX - this.sprite.moveX;
      int deltaY = targetTY - this.sprite.moveY;
      // 225 is 15 squared, so within 15 units the sprite snaps onto the target and the target is
      // cleared.
      if (deltaX * deltaX + deltaY * deltaY <= 225) 
      {
        this.sprite.moveX = targetTX;
        this.sprite.moveY = targetTY;
        this.targetX = -1;
        this.targetY = -1;
      } 
      else 
      {
        long distSq = deltaX * deltaX + deltaY * deltaY;
        int dist;
        if (distSq > 0L) {
          // Newton's method in integers finds the square root of distSq times 1000000, which is
          // the distance times 1000; for deltas 30 and 40 this gives 50000.
          long scaledSq = distSq * 1000000L;
          long root = 1000000L;
          do
          {
            long nextRoot = (scaledSq / root + root) / 2L;
            if (nextRoot >= root) {
              dist = (int)root;
              break;
            }
            root = nextRoot;
          }
          while (true);
        }
        else
        {
          dist = 0;
        }
        // Splits a step of 15 along the line; deltas 30 and 40 give 30*15000/50000 = 9 and 12.
        int speedX = Math.abs(deltaX) * 15 * 1000 / dist;
        int speedY = Math.abs(deltaY) * 15 * 1000 / dist;
        this.sprite.moveX = Renderer.stepTowardInt(this.sprite.moveX, 
           targetTX, speedX);
        this.sprite.moveY = Renderer.stepTowardInt(this.sprite.moveY, 
           targetTY, speedY);
      }
    }
    else if (this.pickedUp) 
    {
      GameContext.audioPlayer.playSound(R.raw.paycard);

      // Ids below 5 add to that card's stock, while ids 5 to 7 add 10, 20 or 50 to the bonus
      // total.
      if (this.id < 5)
        GameScene.cards[this.id].stock += 1;
      else
        ShopState.bonusTotal += bonusScores[(this.id - 5)];
      this.done = true;
    }
  }

  /** 判断是否已在目标地点坐标 */
  public final boolean isAt(int x, int y)
  {
    return (this.sprite.moveX == x) && (this.sprite.moveY == y);
  }

  /** 计算卡牌目标地点坐标（收集槽格子） */
  public final void computeTarget()
  {
    if (this.id < 5) 
    {
      short[] cardSlotRect = PakReader.spriteRects[38];
      // Slots are 45 apart starting 20 in, so id 2 lands 110 right of the rect's left edge, 8
      // below its bottom.
      this.targetX = (cardSlotRect[0] + this.id * 45 + 20);
      this.targetY = (cardSlotRect[1] + cardSlotRect[3] + 8);
    }
    else 
    {
      short[] ovalRect = PakReader.spriteRects[37];
      // Bonus cards head for the centre of rect 37.
      this.targetX = (ovalRect[0] + ovalRect[2] / 2);
      this.targetY = (ovalRect[1] + ovalRect[3] / 2);
    }
    this.pickedUp = true;
  }

  /** 启动卡牌动画跳动与音效 */
  public final void startAnimation()
  {
    // A bounce that is already running is not restarted and its sound is not replayed.
    if (this.frame < 0) {
      this.frame = 0;
      if (this.id < 5) {
        GameContext.audioPlayer.playSound(R.raw.showdeck);
      } else {
        GameContext.audioPlayer.playSound(R.raw.showshine);
      }
    }
  }
}
