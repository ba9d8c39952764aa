/*
 * Generates the game's resources under OUT: one solid-colour PNG per IMAGES row, three identical
 * MIDI files, and the data file res.png in a DataOutputStream layout. main builds the data file in
 * two passes: the body (texts, tile table, sprite groups, frame groups, vectors, then one page per
 * level) goes into a buffer while vector and page body positions are noted, then a header of
 * counts and offsets is written with those positions shifted by the header length, and the body is
 * appended. part, group, info, link and the cell word each pack several fields into one int.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 生成游戏的数据文件 /res.png、18 张占位图片（单色 PNG，每张颜色不同）和 3 首占位音乐（只有一条空音轨的 MIDI）。
 * 格式见 shared/game-data.md。运行：java tools/MakeRes.java（在仓库根目录），输出到 src/main/resources。
 */
public class MakeRes {

    static final String OUT = "src/main/resources";

    // 图片：文件名、颜色、宽、高（顺序即 MenuCanvas.imageNames 的下标）
    static final Object[][] IMAGES = {
        {"st", 0x3060C0, 120, 60}, {"mt", 0xC04030, 140, 90}, {"work", 0xE0E0E0, 64, 64},
        {"mm", 0x40A040, 80, 40}, {"num", 0xFFFFFF, 70, 8}, {"2", 0xFF8000, 16, 16},
        {"3", 0x800080, 16, 16}, {"lighting", 0xFFFF00, 16, 16}, {"map", 0x70B050, 16, 16},
        {"1", 0x2040FF, 16, 16}, {"4", 0x804020, 120, 60}, {"tree", 0x205020, 16, 16},
        {"kuang", 0xA0A0FF, 64, 64}, {"coin", 0xFFD700, 16, 16}, {"co", 0x808080, 16, 16},
        {"bx", 0xA06030, 16, 16}, {"2fh", 0x3070E0, 16, 16}, {"4fh", 0xFF60A0, 120, 60},
    };

    // 图块：图片、源 x、源 y、变换、宽、高
    static final int[][] TILES = {
        {0, 0, 0, 0, 120, 60},  // 0 载入画面
        {1, 0, 0, 0, 140, 90},  // 1 标题
        {10, 0, 0, 0, 120, 60}, // 2 退出画面
        {17, 0, 0, 0, 120, 60}, // 3 片头
        {3, 0, 0, 0, 80, 40},   // 4 帮助图
        {12, 0, 0, 0, 6, 6},    // 5-8 对话框四角
        {12, 0, 0, 1, 6, 6},
        {12, 0, 0, 2, 6, 6},
        {12, 0, 0, 3, 6, 6},
        {12, 0, 0, 0, 10, 3},   // 9 上下边
        {12, 0, 0, 0, 3, 8},    // 10 左右边
        {2, 0, 0, 0, 8, 6},     // 11 上箭头
        {2, 0, 0, 2, 8, 6},     // 12 下箭头
        {2, 0, 0, 0, 10, 10},   // 13 确定
        {2, 0, 0, 4, 10, 10},   // 14 返回
        {2, 0, 0, 0, 5, 7},     // 15 左指针
        {2, 0, 0, 4, 5, 7},     // 16 右指针
        {4, 0, 0, 0, 5, 8},     // 17 数字条
        {2, 0, 0, 0, 12, 12},   // 18 光标
        {2, 0, 0, 5, 8, 8},     // 19 光标
        {8, 0, 0, 0, 16, 16},   // 20 低地
        {3, 0, 0, 0, 16, 16},   // 21 高地
        {16, 0, 0, 0, 16, 16},  // 22 浅水
        {16, 0, 0, 0, 16, 16},  // 23 深水
        {9, 0, 0, 0, 12, 12},   // 24 猫一
        {5, 0, 0, 0, 12, 12},   // 25 猫二
        {6, 0, 0, 0, 12, 12},   // 26 追兵
        {15, 0, 0, 0, 14, 14},  // 27 箱子
        {15, 0, 0, 0, 10, 10},  // 28 石块
        {15, 0, 0, 0, 14, 8},   // 29 滑块
        {15, 0, 0, 0, 6, 14},   // 30 折射器
        {7, 0, 0, 0, 6, 6},     // 31 飞弹
        {11, 0, 0, 0, 16, 16},  // 32 墙
        {14, 0, 0, 0, 16, 6},   // 33 传送带
        {14, 0, 0, 0, 12, 12},  // 34 易碎地板
        {14, 0, 0, 0, 16, 16},  // 35 门（关）
        {14, 0, 0, 0, 16, 2},   // 36 门（开）
        {14, 0, 0, 0, 10, 4},   // 37 踏板
        {14, 0, 0, 0, 6, 10},   // 38 开关
        {7, 0, 0, 0, 4, 4},     // 39 陷阱（停）
        {7, 0, 0, 0, 14, 14},   // 40 陷阱（开）
        {17, 0, 0, 0, 12, 12},  // 41 传送点
        {6, 0, 0, 0, 16, 16},   // 42 发射器
        {17, 0, 0, 0, 16, 16},  // 43 家
        {13, 0, 0, 0, 8, 8},    // 44 物品
        {15, 0, 0, 0, 16, 16},  // 45 填平的水
        {7, 0, 0, 0, 12, 12},   // 46 受伤
    };

    /**
     * Packs the tile index from bit 20 up with dx and dy biased by 512 into two 10-bit fields, so
     * each offset must lie in -512..511. Example: part(9, 0, -2) = 9<<20 | 512<<10 | 510.
     */
    static int part(int tile, int dx, int dy) {
        return tile << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /**
     * Sets bit 31 so the entry reads as a reference to SPRITE_GROUPS[index] instead of a part;
     * part values keep bit 31 clear only while their tile is below 2048.
     */
    static int group(int index) {
        return 0x80000000 | index;
    }

    static final int[][] SPRITE_GROUPS = {
        // 0 对话框边框：四角、上下边、左右边
        {part(5, 0, 0), part(6, 0, 0), part(7, 0, 0), part(8, 0, 0), part(9, 0, -2), part(10, -2, 0)},
        // 1 上箭头、确定、返回、下箭头
        {part(11, 4, -4), part(13, 6, -6), part(14, -6, -6), part(12, -4, -4)},
        // 2 菜单左右指针
        {part(15, -4, 0), part(16, 4, 0)},
        // 3 查看地图的光标
        {part(18, 0, 0), part(19, 0, 0)},
    };

    // 精灵向量：用到的图片、帧
    static final int[][][] VECTORS = {
        {{0}, {part(0, 0, 0)}},
        {{1}, {part(1, 0, 0)}},
        {{2, 12, 4}, {group(0), group(1), group(2), part(17, 0, 0), group(3)}},
        {{3}, {part(4, 0, 0)}},
        {{10}, {part(2, 0, 0)}},
        {{17}, {part(3, 0, 0)}},
    };

    /**
     * Packs a frame group's header word: delay in bits 0-3, stage 4-9, step 10-15, hw 16-23, hh
     * from 24. Nothing is masked, so each value must fit its slot. Example: info(3, 1, 2, 6, 6) =
     * 3 | 1<<4 | 2<<10 | 6<<16 | 6<<24.
     */
    static int info(int delay, int stage, int step, int hw, int hh) {
        return delay | stage << 4 | step << 10 | hw << 16 | hh << 24;
    }

    static int[] frames(int tile, int count) {
        int[] f = new int[count];
        for (int i = 0; i < count; i++) {
            f[i] = part(tile, 0, 0);
        }
        return f;
    }

    /** 猫和追兵：0-3 站立，4-7 行走，8 受伤，9-12 推 */
    static int[][] walker(int tile) {
        int[][] anims = new int[13][];
        for (int i = 0; i < 13; i++) {
            // Animation 8 shows the hurt tile 46 for 10 frames; animations 4-7 get two frames of
            // the given tile and the rest one frame.
            anims[i] = i == 8 ? frames(46, 10) : frames(tile, i >= 4 && i < 8 ? 2 : 1);
        }
        return anims;
    }

    /** 物件：0 静止或移动，1 受伤，2 滑行 */
    static int[][] thing(int tile) {
        // The hurt animation is six frames of tile 46; the still and sliding animations are both
        // one frame of the given tile.
        return new int[][] {frames(tile, 1), frames(46, 6), frames(tile, 1)};
    }

    /**
     * One animation with a frame per argument in order; scene(35, 36, 36, 36) shows the closed
     * door once, then the open door for three frames.
     */
    static int[][] scene(int... tiles) {
        int[] f = new int[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            f[i] = part(tiles[i], 0, 0);
        }
        return new int[][] {f};
    }

    static int[][] projectile() {
        int[][] anims = new int[12][];
        for (int i = 0; i < 12; i++) {
            anims[i] = frames(31, 1);
        }
        return anims;
    }

    // 帧组：信息字、动画
    static final Object[][] FRAME_GROUPS = {
        {info(0, 0, 4, 6, 6), walker(24)},  // 0 猫一
        {info(0, 0, 4, 6, 6), walker(25)},  // 1 猫二
        {info(3, 1, 2, 6, 6), walker(26)},  // 2 追兵
        {info(0, 2, 4, 6, 6), thing(27)},   // 3 箱子
        {info(0, 3, 4, 6, 6), thing(28)},   // 4 石块
        {info(0, 4, 4, 6, 6), thing(29)},   // 5 滑块
        {info(0, 5, 4, 6, 6), thing(30)},   // 6 折射器
        {info(0, 6, 4, 3, 3), projectile()}, // 7 飞弹
        {0, scene(32)},                     // 8 墙
        {0, scene(33)},                     // 9 传送带
        {0, scene(34)},                     // 10 易碎地板
        {0, scene(35, 36, 36, 36)},         // 11 门
        {0, scene(37)},                     // 12 踏板
        {0, scene(38)},                     // 13 开关
        {0, scene(39, 40, 40, 40)},         // 14 陷阱
        {0, scene(41)},                     // 15 传送点
        {0, scene(42)},                     // 16 发射器
        {0, scene(43)},                     // 17 家
        {0, scene(44)},                     // 18 物品
        {0, scene(45)},                     // 19 填平的水
    };

    /** 场景编号 1..42 对应的帧组 */
    static byte[] sceneGroups() {
        // Entry id-1 holds the group for scene id: 1-2 conveyor (9), 3-4 fragile floor (10), 5-22
        // wall (8), then door, pedal (24-31), switch, trap, teleport, launcher (35-36), home,
        // item, and 39-42 filled water (19). cell uses 5 for '#' and 23 for 'D'.
        byte[] ids = new byte[42];
        for (int id = 1; id <= 42; id++) {
            int g;
            if (id <= 2) g = 9;
            else if (id <= 4) g = 10;
            else if (id <= 22) g = 8;
            else if (id == 23) g = 11;
            else if (id <= 31) g = 12;
            else if (id == 32) g = 13;
            else if (id == 33) g = 14;
            else if (id == 34) g = 15;
            else if (id <= 36) g = 16;
            else if (id == 37) g = 17;
            else if (id == 38) g = 18;
            else g = 19;
            ids[id - 1] = (byte) g;
        }
        return ids;
    }

    /** 单位种类 1..10 对应的帧组 */
    static final byte[] KIND_GROUPS = {0, 1, 2, 2, 3, 4, 5, 6, 6, 7};

    /**
     * Entry 14 stays null here; main puts LEVEL_NAMES joined by newlines into a clone before
     * writing, which is needed because writeUTF throws NullPointerException on null.
     */
    static final String[] TEXTS = {
        "继续游戏\n新游戏\n帮助\n关于\n退出",
        "读取存档\n选择关卡\n声音\n关于\n主菜单",
        "两只小猫迷路了，\n请帮它们回家。\n方向键或2、4、6、8：\n转身，再按同一方向行走\n右软键：换另一只猫\n确定键或左软键：菜单\n*键：查看地图，\n再按*返回\n先拿齐所有物品，\n再让两只猫都回到家，\n就能进入下一关。\n小心追兵、陷阱和飞弹！",
        "两只猫回家\n版本 1.0\n\n两只小猫出门玩耍，走得太远，找不到回家的路了。一路上有箱子、河水、踏板和门，还有传送点和传送带，也有追兵、陷阱和飞弹。推箱子填平河水，踩住踏板打开大门，拿齐路上的物品，带两只猫一起回家吧。\n\n感谢您的游玩！",
        "载入中……%0\n请按任意键\n没有存档，开始新游戏。\n无法开始游戏。",
        "确定\n返回\n取消\n关闭",
        "读取上次的存档吗？",
        "",
        "",
        "小猫一到家了！换小猫二。",
        "小猫二到家了！换小猫一。",
        "再试一次吗？",
        "",
        "^终于回到家了！\n%谢谢你一路帮忙。\n全部关卡完成！",
        null, // 关卡名，见 LEVEL_NAMES
        "小猫一受伤了！",
        "小猫二受伤了！",
        "还有物品没拿到，先把物品拿齐！",
    };

    // 地图字符：地形、场景、单位种类
    static int[] cell(char c) {
        // Returns {terrain, scene, kind}; any unlisted character, '.' included, gives terrain 1
        // with no scene and no unit.
        switch (c) {
            case '#': return new int[] {1, 5, 0};
            case '^': return new int[] {7, 0, 0};
            case '~': return new int[] {3, 0, 0};
            case '-': return new int[] {4, 0, 0};
            case 'A': return new int[] {1, 0, 1};
            case 'B': return new int[] {1, 0, 2};
            case 'c': return new int[] {1, 0, 3};
            case 'C': return new int[] {1, 0, 4};
            case 'b': return new int[] {1, 0, 5};
            case 'k': return new int[] {1, 0, 6};
            case 's': return new int[] {1, 0, 7};
            case '/': return new int[] {1, 0, 8};
            case '\\': return new int[] {1, 0, 9};
            case '>': return new int[] {1, 1, 0};
            case '<': return new int[] {1, 2, 0};
            case '=': return new int[] {3, 3, 0};
            case 'D': return new int[] {1, 23, 0};
            case 'p': return new int[] {1, 24, 0};
            case 'P': return new int[] {1, 28, 0};
            case 'w': return new int[] {1, 32, 0};
            case 'x': return new int[] {1, 33, 0};
            case 'T': return new int[] {1, 34, 0};
            case 'R': return new int[] {1, 35, 0};
            case 'L': return new int[] {1, 36, 0};
            case 'H': return new int[] {1, 37, 0};
            case '$': return new int[] {1, 38, 0};
            case '&': return new int[] {7, 38, 0}; // 高地上的物品
            default: return new int[] {1, 0, 0};
        }
    }

    /** 关卡：地图、链接目标（p P w T 按出现顺序）、关卡脚本、带脚本的单位（数字字符）；名字见 LEVEL_NAMES */
    static class Level {
        String[] map;
        /**
         * One {x, y} pair per p, P, w or T cell, taken in row-major order by writePage; fewer
         * pairs than such cells makes writePage throw ArrayIndexOutOfBoundsException.
         */
        int[][] links = {};
        String[] strings;
        int[] script;
        // 数字字符 -> {底字符, 字符串[], 脚本[]}
        Object[][] units = {};

        Level(String... map) {
            this.map = map;
        }
    }

    static final int LINK = 0x20000000; // 从不发送的事件种类 2

    /**
     * x goes from bit 15 upward and y from bit 10, so y must stay below 32 to keep clear of x.
     * Example: link(4, 2) = 0x20000000 | 0x20000 | 0x800 = 0x20020800.
     */
    static int link(int x, int y) {
        return LINK | x << 15 | y << 10;
    }

    /**
     * main pairs these names with levels() by index, so levels() must return no more entries than
     * this array holds.
     */
    static final String[] LEVEL_NAMES = {
        "初次出门", "拾物回家", "推箱过河", "踏板与门", "传送与碎地", "传送带", "危险", "飞弹", "会说话的东西",
        "小院", "花园", "屋顶", "小巷", "河边", "桥头", "树林", "田野", "山坡", "石阶", "集市", "码头",
        "灯塔", "古庙", "雪地", "山洞", "城墙", "回家",
    };

    /**
     * Returns 27 levels: nine built by hand, copies of one small map up to index 26, then index 16
     * replaced by a larger open field. Maps use the characters of cell; digits name rows of units.
     */
    static List<Level> levels() {
        List<Level> list = new ArrayList<>();
        Level l;
        // 1 行走与换猫
        l = new Level(
            "#########",
            "#A.$..H.#",
            "#.....B.#",
            "#########");
        l.strings = new String[] {"^喵，这是哪里？\n%别怕，我们一起回家。"};
        l.script = new int[] {0x00000000};
        list.add(l);
        // 2 物品与家
        l = new Level(
            "#########",
            "#H.A.$1.#",
            "#.......#",
            "#B......#",
            "#########");
        // Digit '1' is encoded as the base '.' and gets a script group with no strings.
        l.units = new Object[][] {{'1', '.', null, new int[] {0x406001F5}}};
        list.add(l);
        // 3 箱子与水
        l = new Level(
            "##########",
            "#A.b~..H.#",
            "#..k~....#",
            "#...~....#",
            "#B..~.$..#",
            "##########");
        list.add(l);
        // 4 踏板与门
        l = new Level(
            "###########",
            "#A.p#....H#",
            "#...D..$..#",
            "#B.P#.....#",
            "###########");
        // Pedals p at (3, 1) and P at (3, 3) both link to (4, 2), the door D.
        l.links = new int[][] {{4, 2}, {4, 2}};
        list.add(l);
        // 5 传送点与易碎地板
        l = new Level(
            "##########",
            "#A.T#.U..#",
            "#...#....#",
            "#B=.#.$H.#",
            "##########");
        l.links = new int[][] {{6, 1}};
        list.add(l);
        // 6 传送带、开关与高地
        l = new Level(
            "###########",
            "#A.>>>^^&^#",
            "#.^...<<<^#",
            "#B.w.....H#",
            "###########");
        l.links = new int[][] {{4, 1}};
        list.add(l);
        // 7 追兵与陷阱：门两边各有一块踏板。小猫二踩住左边的踏板开门，追兵奔向留在左上的小猫一，
        // 钻进陷阱的死角出不来；先过门的猫再踩住右边的踏板，让另一只跟上
        l = new Level(
            "##########",
            "#A#x.Dc..#",
            "#.##.##..#",
            "#....#..$#",
            "#B..p#.pH#",
            "##########");
        // Both pedals on the bottom row link to (5, 1), the door D.
        l.links = new int[][] {{5, 1}, {5, 1}};
        list.add(l);
        // 8 发射器、飞弹、折射器与滑块
        l = new Level(
            "###########",
            "#A....#...#",
            "#.........#",
            "#R..../...#",
            "#.........#",
            "#B.s....b.#",
            "#......$.H#",
            "###########");
        list.add(l);
        // 9 会说话的单位
        l = new Level(
            "##########",
            "#A..1....#",
            "#........#",
            "#..2..3..#",
            "#B....$.H#",
            "##########");
        // Each digit takes the terrain, scene and kind of its base: '2' is a box ('b', kind 5,
        // frame group 3) and '3' a refractor ('/', kind 8, group 6), both carrying the given
        // strings and script.
        l.units = new Object[][] {
            {'1', '.', new String[] {"@路边有块告示牌。\n^上面写着：小心脚下。"},
                new int[] {0x41000000, 0x41300012}},
            {'2', 'b', new String[] {"@别推我！\n%只是借过一下。"},
                new int[] {0x41000000, 0x41300022}},
            {'3', '/', new String[] {"@欢迎来到这里。"},
                new int[] {0x01000000, 0x00500002, 0x01300032}},
        };
        list.add(l);
        // 10-27 相似的小关
        while (list.size() < 27) {
            list.add(new Level(
                "#######",
                "#A.$.H#",
                "#B....#",
                "#######"));
        }
        // 17 比屏幕大的空地：走动和查看地图时视野随之移动
        list.set(16, new Level(
            "################",
            "#$.............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#......A.......#",
            "#......B.......#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#.............H#",
            "################"));
        return list;
    }

    /**
     * A short count and then each int; null writes the same 0 count as an empty array. writeShort
     * keeps only the low 16 bits, so lists must stay under 65536 entries.
     */
    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        if (a == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(a.length);
        for (int v : a) {
            out.writeInt(v);
        }
    }

    /**
     * Like writeInts but with 16-bit values and no null case; each value keeps only its low 16
     * bits.
     */
    static void writeShorts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) {
            out.writeShort(v);
        }
    }

    /**
     * Each string goes through writeUTF, which throws UTFDataFormatException past 65535 encoded
     * bytes and NullPointerException on a null entry.
     */
    static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        if (a == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(a.length);
        for (String s : a) {
            out.writeUTF(s);
        }
    }

    /**
     * The same image index list is written at the start of every page.
     */
    static final int[] PAGE_IMAGES = {3, 5, 6, 7, 8, 9, 11, 13, 14, 15, 16, 17};

    /**
     * Writes one page: name, images, level strings and script, fixed grid bytes and ints, terrain
     * tiles, scene and kind groups, then script groups, width, height and cells. Cells are scanned
     * row by row, so a cell's script number is the 1-based position of its group and 0 means none.
     */
    static void writePage(DataOutputStream out, String name, Level l) throws IOException {
        out.writeUTF(name);
        writeShorts(out, PAGE_IMAGES);
        writeStrings(out, l.strings);
        writeInts(out, l.script);
        // 平面网格：各层位移 0、4、10、18、26，步长 16
        out.write(new byte[] {0, 0, 4, 10, 18, 26, 16, 0, 16, 0, 16, 16});
        for (int m : new int[] {0xF, 0x3F, 0xFF, 0xFF, 0}) {
            out.writeInt(m);
        }
        // 地形 t 画 tileIds[2t-2]
        int[] terrainTiles = {20, 20, 23, 22, 23, 22, 21, 21, 20};
        // Each entry is a tile id then a 0 short, so ids sit at even short positions: terrain 1
        // reads position 0 (tile 20), terrain 3 ('~') position 4 (tile 23) and terrain 7 ('^')
        // position 12 (tile 21).
        out.writeShort(terrainTiles.length);
        for (int t : terrainTiles) {
            out.writeShort(t);
            out.writeShort(0);
        }
        byte[] scenes = sceneGroups();
        out.writeShort(scenes.length);
        out.write(scenes);
        out.writeShort(KIND_GROUPS.length);
        out.write(KIND_GROUPS);

        List<String[]> groupStrings = new ArrayList<>();
        List<int[]> groupWords = new ArrayList<>();
        // Width comes from the first row; every row must be at least that long or charAt throws.
        int h = l.map.length, w = l.map[0].length();
        int[][] cells = new int[h][w];
        int linkIndex = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = l.map[y].charAt(x);
                int script = 0;
                // Each p, P, w or T takes the next links pair and becomes a group of one link word
                // with no strings.
                if (c == 'p' || c == 'P' || c == 'w' || c == 'T') {
                    int[] t = l.links[linkIndex++];
                    groupStrings.add(null);
                    groupWords.add(new int[] {link(t[0], t[1])});
                    script = groupWords.size();
                }
                // A digit matching a units row adds that row's strings and script as a group and
                // is then encoded as the row's base character.
                for (Object[] u : l.units) {
                    if ((Character) u[0] == c) {
                        groupStrings.add((String[]) u[2]);
                        groupWords.add((int[]) u[3]);
                        script = groupWords.size();
                        c = (Character) u[1];
                    }
                }
                int[] v = cell(c);
                // Cell word: terrain in bits 0-3, scene 4-9, kind 10-17, script group from 18.
                // Example: 'D' without a script gives 1 | 23<<4 = 369.
                cells[y][x] = v[0] | v[1] << 4 | v[2] << 10 | script << 18;
            }
        }
        // Groups are written in the order their numbers were handed out, before the grid that
        // refers to them.
        out.writeShort(groupWords.size());
        for (int i = 0; i < groupWords.size(); i++) {
            writeStrings(out, groupStrings.get(i));
            writeInts(out, groupWords.get(i));
        }
        // writeByte keeps the low 8 bits, so maps must be under 256 cells wide and tall.
        out.writeByte(w);
        out.writeByte(h);
        for (int[] row : cells) {
            for (int v : row) {
                out.writeInt(v);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        for (Object[] img : IMAGES) {
            // TYPE_INT_RGB has no alpha channel, so each image is fully opaque.
            BufferedImage image = new BufferedImage((Integer) img[2], (Integer) img[3], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color((Integer) img[1]));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ImageIO.write(image, "png", new File(OUT, img[0] + ".png"));
        }
        // 只有一条空音轨的 MIDI 文件
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream f = new FileOutputStream(new File(OUT, i + ".mid"))) {
                f.write(midi);
            }
        }

        // 表头之后的内容；偏移量最后再加上表头长度
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("res");
        // A clone, so filling entry 14 leaves TEXTS itself unchanged.
        String[] texts = TEXTS.clone();
        texts[14] = String.join("\n", LEVEL_NAMES);
        writeStrings(body, texts);
        writeInts(body, new int[] {0x00100000}); // 新游戏进入第 0 关
        body.writeShort(TILES.length);
        for (int[] t : TILES) {
            // First word: image index from bit 24, source x+2048 in bits 12-23, source y+2048 in
            // bits 0-11; second word: transform from bit 24, width 12-23, height 0-11. Tile 6 {12,
            // 0, 0, 1, 6, 6} gives 12<<24 | 2048<<12 | 2048 and 1<<24 | 6<<12 | 6.
            body.writeInt(t[0] << 24 | (t[1] + 2048) << 12 | (t[2] + 2048));
            body.writeInt(t[3] << 24 | t[4] << 12 | t[5]);
        }
        body.writeShort(SPRITE_GROUPS.length);
        for (int[] g : SPRITE_GROUPS) {
            writeInts(body, g);
        }
        // A single byte count, so there must be fewer than 256 frame groups; each is its info word
        // then its animations as int lists.
        body.writeByte(FRAME_GROUPS.length);
        for (Object[] fg : FRAME_GROUPS) {
            body.writeInt((Integer) fg[0]);
            int[][] anims = (int[][]) fg[1];
            body.writeByte(anims.length);
            for (int[] a : anims) {
                writeInts(body, a);
            }
        }
        // Offsets are body positions for now; main adds headerLength once the header size is
        // known.
        int[] vectorOffsets = new int[VECTORS.length];
        for (int i = 0; i < VECTORS.length; i++) {
            vectorOffsets[i] = body.size();
            writeShorts(body, VECTORS[i][0]);
            writeInts(body, VECTORS[i][1]);
        }
        List<Level> levels = levels();
        int[] pageOffsets = new int[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            pageOffsets[i] = body.size();
            writePage(body, LEVEL_NAMES[i], levels.get(i));
        }

        // One int, three empty lists, then the image, vector and page lists, each a 2-byte count
        // plus 4 bytes per entry: with 18 images, 6 vectors and 27 levels, 4 + 6 + 74 + 26 + 110 =
        // 220.
        int headerLength = 4 + 3 * 2 + (2 + IMAGES.length * 4) + (2 + VECTORS.length * 4) + (2 + levels.size() * 4);
        for (int i = 0; i < vectorOffsets.length; i++) {
            vectorOffsets[i] += headerLength;
        }
        for (int i = 0; i < pageOffsets.length; i++) {
            pageOffsets[i] += headerLength;
        }
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(fileBytes);
        file.writeInt(6 << 24);
        for (int i = 0; i < 3; i++) {
            writeInts(file, null);
        }
        writeInts(file, new int[IMAGES.length]);
        writeInts(file, vectorOffsets);
        writeInts(file, pageOffsets);
        // Catches any change to the header writes that headerLength does not match, which would
        // shift every stored offset.
        if (file.size() != headerLength) {
            throw new IllegalStateException("表头长度不符");
        }
        // The body follows the header directly, so each corrected offset is a position from the
        // start of the file.
        bodyBytes.writeTo(file);
        // The data file is named res.png, yet its bytes are this DataOutputStream layout rather
        // than image data.
        try (FileOutputStream f = new FileOutputStream(new File(OUT, "res.png"))) {
            fileBytes.writeTo(f);
        }
    }
}
