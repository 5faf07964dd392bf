import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Game canvas. Advances the per-frame stage logic, runs the timed steps,
// computes path distances, and updates sprite positions.
public class MainCanvas extends FullCanvas implements Runnable
{
  // ================= 框架成员变量 =================
  Game game;

  Vector keyQueue = new Vector();

  Image bufferImage;
  Image[] frames;
  Image flashImage;
  Image overlayImage;
  Image iconImage;

  int counter = 0;

  boolean paused = false;

  int frame;

  private void tick()
  {
    byte[][] map = Game.mapData;
    Sprite player = Game.player;

    if (Game.menuSelection != -1 && Game.menuCount != -1)
    {
      // The drop moves down one row every fourth frame.
      if ((frame % 4) == 0)
      {
        Game.insertCell(Game.dropList, new GridPos(Game.menuSelection, Game.menuCount));
        ++Game.menuCount;
        int t = Game.menuSelection;
        // Continues only while the next row is inside the map and |tile| > 16. Otherwise that cell
        // gets 7 and the drop stops.
        if (Game.menuCount < Game.mapData.length && Math.abs(map[Game.menuCount][Game.menuSelection]) > 16)
          map[Game.menuCount][Game.menuSelection] = 6;
        else
        {
          map[Game.menuCount][Game.menuSelection] = 7;
          Game.menuSelection = -1;
        }
      }
    }
    if (Game.lastMenuIndex != -1)
    {
      ++Game.lastMenuIndex;
      // The frame count from the start of the sequence drives it. Frame 8 prepares the path, and
      // every later frame is passed to handleStep.
      if (Game.lastMenuIndex == 8)
      {
        Game.player.spriteWidth = 0;
        Game.player.spriteHeight = 0;
        Game.player.animFrame = 0;
        switch (Game.timerTicks)
        {
          case 1:
            Game.mapData[Game.activeRect.row][Game.activeRect.col] = 72;
            computePathDistances(Game.regionLists[2]);
            break;
          case 2:
            Game.mapData[Game.activeRect.row][Game.activeRect.col] = 78;
            computePathDistances(Game.regionLists[0]);
            break;
          case 3:
            Game.mapData[Game.activeRect.row][Game.activeRect.col] = 76;
            computePathDistances(Game.regionLists[1]);
            break;
          default:
            break;
        }
      } else
      {
        if (Game.lastMenuIndex == 20)
        {
          switch (Game.timerTicks)
          {
            case 2:
              Game.mapData[Game.currentRegion.row][Game.currentRegion.col] = 73;
              break;
            case 0:
            default:
              break;
          }
        }
        if (Game.lastMenuIndex > 8)
          handleStep(Game.lastMenuIndex);
      }
    }
    if (Game.sfxIndex == 0 &&
            map[player.row][player.col] == 71 &&
            Math.abs(frame % 16 - 8) > 3)
    {
      if (Game.fontHeight == 32)
      {
        attackTarget(null, player, 60);
        Game.fontHeight = 0;
      }
    }

    if (Game.sfxIndex != 0)
      ++Game.sfxIndex;

    if (Game.waveNumber != 0)
    {
      // The counter only runs down while no timed sequence is active.
      if (Game.lastMenuIndex == -1)
      {
        --Game.waveNumber;
        if (Game.waveNumber == 0)
        {
          Game.spawnCount = 88;
          Game.textScroll = 0;
          Game.wrapText("电池用完了！", 100, 20);
          Game.hudMargin = 54;
        }
      }
    }
  }

  /**
   * Runs the timed sequence. Segment i starts at j (16 for the first) and has checkpoints at j,
   * j+distance and j+distance+8. It ends at j+distance+16, or at j+distance for the last entry.
   * Example with distances [3,5,2]: checkpoints 16/19/27, then 35/40/48, then 56/58; the first
   * step past 58 finishes.
   */
  private void handleStep(int step)
  {
    Vector removedActors = Game.removedActors;
    int totalDirections = removedActors.size();
    int j = 16;
    Vector cellRects = Game.currentRegion.cells;
    Sprite player = Game.player;

    for (int i = 0; i < totalDirections; ++i)
    {
      int distance = ((Integer) removedActors.elementAt(i)).intValue();
      int nextStartIdx = j + distance;
      // The last entry is the walk back to the start, so it gets no 16-step tail.
      int segmentEnd = nextStartIdx + (i == totalDirections - 1 ? 0 : 16);
      if (step == j)
      {  // 起点
        if (i == totalDirections - 1)
        { // 回到初始位置
          Game.offsetX = Game.gold;
          Game.offsetY = Game.stamina;
        } else
        {
          // When timerTicks is not 1, cells come in pairs. Segment i uses cells 2i and 2i+1, which
          // matches the stride of 2 in computePathDistances.
          GridPos rect1 = (GridPos) cellRects.elementAt(Game.timerTicks == 1 ? i : 2 * i);

          int tx = rect1.col * 16;
          // Rows are 12 px high, so the row is turned into pixels and rounded down to a 16-px
          // multiple. Example: row 10 gives 120/16 = 7, which becomes 112.
          int ty = (rect1.row * 12 / 16) * 16;

          int scrollX = tx - 80;
          int scrollY = ty - 96;
          // Centres the target on a 176x208 view and clamps the offset to the map edges.
          Game.offsetX = Math.min(Game.mapPixelWidth - 176, Math.max(0, scrollX));
          Game.offsetY = Math.min(Game.mapPixelHeight - 208, Math.max(0, scrollY));
        }
        return;
      } else if (step == nextStartIdx)
      {
        switch (Game.timerTicks)
        {
          case 1:
            if (i != totalDirections - 1)
            {
              GridPos rect2 = (GridPos) cellRects.elementAt(i);
              Game.mapData[rect2.row][rect2.col] = 77;
              if (Game.keyHeld == 0)
                Game.playCueV();
              Game.xpTotal = nextStartIdx;
            }
            break;
          case 2:
            if (i != totalDirections - 1)
            {
              if (Game.keyHeld == 0)
                Game.playCueV();
              GridPos leftRect = (GridPos) cellRects.elementAt(2 * i);
              GridPos rightRect = (GridPos) cellRects.elementAt(2 * i + 1);
              int leftRow = leftRect.row;
              int leftCol = leftRect.col;
              int rightRow = rightRect.row;
              int rightCol = rightRect.col;
              Game.mapData[leftRow][leftCol] = 0;
              Game.mapData[rightRow][rightCol] = 0;
              Sprite leftSprite = new Sprite(leftCol * 16, leftRow * 12 - 24, -2, 0, 66, false);
              Sprite rightSprite = new Sprite(rightCol * 16, rightRow * 12 - 24, 2, 0, 66, false);
              leftSprite.animFrame = 5;
              leftSprite.posX += leftSprite.spriteWidth;
              rightSprite.animFrame = 5;
              rightSprite.posX += rightSprite.spriteWidth;
              Game.insertActor(Game.actorList, leftSprite);
              Game.insertActor(Game.actorList, rightSprite);
            }
            break;
          case 3:
            if (i != totalDirections - 1)
            {
              if (Game.keyHeld == 0)
                Game.playCueV();
              GridPos leftRect = (GridPos) cellRects.elementAt(2 * i);
              Game.mapData[leftRect.row][leftRect.col] = 74;
              GridPos rightRect = (GridPos) cellRects.elementAt(2 * i + 1);
              Game.mapData[rightRect.row][rightRect.col] = 74;
            }
            break;
          case 0:
          default:
            break;
        }
        return;
      } else if (step == nextStartIdx + 8)
      {
        if (Game.timerTicks == 1)
        {
          if (i != totalDirections - 1)
          {
            GridPos cellRect = (GridPos) cellRects.elementAt(i);
            int row = cellRect.row;
            int col = cellRect.col;
            Game.mapData[row][col] = 8;
            // Writes the cell to the right as well, so col+1 must lie inside the row.
            Game.mapData[row][col + 1] = -8;
          }
        }
        return;
      } else
      {
        // Steps between checkpoints return here. Only a step past segmentEnd moves on to the next
        // segment.
        if (step < segmentEnd)
          return;
        j = segmentEnd;
      }
    }
    // 所有步骤走完，结束计时
    Game.lastMenuIndex = -1;
    Game.insertCell(Game.dropList, new GridPos(Game.currentRegion.col, Game.currentRegion.row));
    Game.showHud = true;
    Game.removedActors.removeAllElements();
  }

  /**
   * Saves the current offset in gold/stamina so the last segment can restore it. It then appends
   * to removedActors one Chebyshev distance per visited cell, plus one for the way back. Example:
   * from (row 2, col 3) to (row 5, col 4) gives max(3,1) = 3. If no region matches activeRect,
   * nothing is appended and currentRegion is left unchanged.
   */
  private void computePathDistances(Vector cellRects)
  {
    int j = 0;
    int nSteps = 0;
    Game.gold = Game.frameCounter;
    Game.stamina = Game.fadeStep;

    int tileX = Game.frameCounter / 16;
    int tileY = Game.fadeStep / 16;
    // GridPos takes (col, row), as at the other call sites.
    GridPos base = new GridPos(tileX, tileY);
    int k = 0;
    while (k < cellRects.size())
    {
      Region cellRect = (Region) cellRects.elementAt(k);
      if (cellRect.row == Game.activeRect.row &&
              cellRect.col == Game.activeRect.col)
      {

        Game.currentRegion = cellRect;
        Vector cells = cellRect.cells;
        nSteps = cells.size();
        // Must use the same stride as handleStep, which reads cell i or 2i depending on
        // timerTicks.
        int step = (Game.timerTicks == 1) ? 1 : 2;

        for (int s = 0; s < nSteps; s += step)
        {
          GridPos next = (GridPos) cells.elementAt(s);
          int dr = Math.abs(next.row - base.row);
          int dc = Math.abs(next.col - base.col);
          Game.removedActors.addElement(new Integer(Math.max(dr, dc)));
          base = next;
        }
        GridPos back = new GridPos(tileX, tileY);
        int dr = Math.abs(back.row - base.row);
        int dc = Math.abs(back.col - base.col);
        Game.removedActors.addElement(new Integer(Math.max(dr, dc)));
        break;
      }
      ++k;
    }
  }

  /**
   * Returns the inventory index of the n-th non-zero entry, counting from 0, or -1 if there are
   * fewer.
   */
  private int indexOfNthActive(int n)
  {
    int[] flags = Game.inventory;
    int count = 0;
    for (int i = 0; i < flags.length; i++)
    {
      if (flags[i] != 0)
      {
        if (count == n) return i;
        count++;
      }
    }
    return -1;
  }

  private void showTileMessage(Sprite sprite)
  {
    byte currentTile = Game.mapData[sprite.row][sprite.col];
    byte aboveTile = 0;
    // Row 0 has no tile above it, so aboveTile stays 0.
    if (sprite.row > 0)
    {
      aboveTile = Game.mapData[sprite.row - 1][sprite.col];
    }

    // 上方图块为24且数量不足50时，补满到50并提示
    if (aboveTile == 24)
    {
      if (Game.hudY < 50)
      {
        Game.hudY = 50;
        Game.spawnCount = 88;
        Game.textScroll = 0;
        Game.wrapText("取满了弓箭50支！", 132, Game.font.getHeight() * 2);
      }
    }

    // 如果脚下是特殊剧情点，则显示对应对白
    if (currentTile > 112 && currentTile < 128)
    {
      // Tiles 113..127 map to dialogue indices 0..14. Each flag in keysPressed makes its line show
      // only once.
      int dialogueIndex = currentTile - 113;
      boolean[] dialogueFlags = Game.keysPressed;
      if (!dialogueFlags[dialogueIndex])
      {
        Game.spawnCount = 8;
        String[] dialogues = null;
        if (Game.difficulty == 1)
        {
          dialogues = new String[]{
                  "想不到在胡夫古墓中还有这样一条秘密通道……这阴森森的地方，真不让人舒服……",
                  "门上的凹槽是钥匙孔吧？如果有尖长的东西，我的开锁术就能派上用场了！（按9打开道具菜单）",
                  "埃及古文明确实令人惊佩，几千年前的墓室里居然藏有电池！",
                  "这骷髅头应该是打开机关的关键所在，找个坚硬的家伙试试。",
                  "似乎越来越深入了",
                  "有个铜环……要下去只得绑根绳子什么的……",
                  "泛着寒光的尖刺！被砸到可不是什么好玩的事，能不能想办法把它给停了！",
                  "",
                  "好多石棺！！",
                  "这石棺里不会爬出什么怪物吧？"
          };
        } else if (Game.difficulty == 2)
        {
          dialogues = new String[]{
                  "又深入地底一层，就算这是条通往地狱的路，小田，我也要把你揪回来！",
                  "和上一层同样的雕像，打开雕像的骷髅头却不在附近，真是麻烦……",
                  "终于找到！",
                  "不知道是不是幻觉，这一尊尊雕像直盯盯地看着我……",
                  "一个转，一个不转……唔……",
                  "要是有包烟，真想坐着抽会。",
                  "这股腐烂味……不能呼吸了！",
                  "这只木乃伊……跟刚才遇到的那些……完全不一样了！"
          };
        } else if (Game.difficulty == 3)
        {
          dialogues = new String[]{
                  "喂，血蝙蝠们！露出你们的獠牙吧！老子正缺钥匙呢！",
                  "打开雕像的方法更麻烦了……",
                  "我的天！两扇石门？这里面藏了法老的宝藏不成？！",
                  "有了圣水，某些怪物确实好对付不少！",
                  "这又臭又长的裹尸布……真头疼……",
                  "腐烂的味道比刚才还强烈，估计又是一只不好对付的木乃伊！",
                  "这些雕像放置位置跟前面的墓室不大一样，全都面朝墙壁，是在忏悔生前的罪孽吗？",
                  "又是你？"
          };
        } else if (Game.difficulty == 4)
        {
          dialogues = new String[]{
                  "嗯……好像已经习惯这个鬼地方了……",
                  "这一区地形看得我眼花缭乱……",
                  "虽然地形复杂，不过通往下一区的主干道却这么简单，这个地方——一不注意，就要被迷惑得团团转……",
                  "有四个入口，凭感觉先走这一个吧！。",
                  "锁得这么紧，房间里居然什么也没有……",
                  "哈哈！老朋友，又见面了！（不过好像每见一次，臭味和杀气都重几分了！）"
          };
        } else if (Game.difficulty == 5)
        {
          dialogues = new String[]{
                  "追了四层墓室，竟然没找到有关小田的任何线索，难道他没有进来？",
                  "死路一条！",
                  "喂！左右！别盯着我看！",
                  "好长一条走廊，四周静悄悄的，连阴风也不刮起一阵半阵……不过……在这深陷地底的地方，竟然还有氧气，有点不同寻常！。",
                  "好几条路都走不通，试试这条！",
                  "我敢打赌，如果小田在古墓里，我会感觉得到他的存在，然而，我现在只能感觉到那些非人类的东西……",
                  "搞定！",
                  "沙杰：那只怪物！！给我的感觉很不好！！因为……我竟然完全感觉不到他的任何气息……包括杀气……\n" +
                          "怪物：嘎嘎……我……是…………\n" +
                          "沙杰：日文！！？他在说日文？？埃及的木乃伊会说日文？？\n" +
                          "怪物：我……是……小……田………救……救……\n" +
                          "沙杰：小田？你是小田！\n" +
                          "怪物：嘶……嘎……嘶……嘎……\n" +
                          "沙杰：小田被这只木乃伊吞了！！从他光芒流动的眼光来看，好像变聪明了！\n" +
                          "沙杰：他过来了！！\n"
          };
        }
        int textY = Game.font.getHeight() * 2;
        Game.textScroll = 0;
        Game.wrapText(dialogues[dialogueIndex], 134, textY);
        dialogueFlags[dialogueIndex] = true;
      }
    }
  }

  private void resetSprite(Sprite sprite, int kind)
  {
    sprite.kind = kind;
    sprite.spriteWidth = 0;
    sprite.spriteHeight = 0;
    sprite.animFrame = 6;
    sprite.animTimer = 0;
    sprite.active = true;
  }

  private void updateSpritePosition(Sprite sprite)
  {
    if (sprite.kind != 7)
    {
      // Uses the last pixel column of the collision box. Example: posX 30, x 2, width 12 gives
      // (30+2+12-1)/16 = 2.
      sprite.col = (sprite.posX + Game.cursorRect.x + Game.cursorRect.width - 1) / 16;
    } else
    {
      // Kind 7 uses a fixed 32-px width instead of the cursor box.
      sprite.col = (sprite.posX + 32 - 1) / 16;
    }
    if (sprite.kind < 16)
    {
      sprite.row = (sprite.posY + Game.cursorRect.height - 1) / 12;
    } else if (sprite.kind < 32)
    {
      // Kind 24 keeps its previous row.
      if (sprite.kind != 24)
      {
        Rect rect = Game.tileRects[9][sprite.kind - 17];
        sprite.row = (sprite.posY + 3) / 12;
      }
    } else if (sprite.kind < 48)
    {
      sprite.row = (sprite.posY + Game.cursorRect.height - 1) / 12;
    } else
    {
      if (sprite.kind == 64)
      {
        sprite.col += 2;
      }
      // Kinds 48 and up advance tileIndex on every call.
      ++sprite.tileIndex;
      sprite.row = (sprite.posY + 12) / 12;
    }
  }
}
