#!/usr/bin/env python3
"""Writes the game data into src/main/resources/res: data.bin (GameResources.loadDataTables), npc.bin
(loadRoles), 0-0.map and 0-1.map (loadMap), flat placeholder PNGs (the title art too) and 1.mid.
Layouts follow the DataInputStream reads in GameResources, Role, AnimAction, AnimFrame, AnimPlayer, SpriteFrame and
SpriteSlice; every number is big-endian."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")
b = lambda *v: struct.pack(">%db" % len(v), *v)
h = lambda *v: struct.pack(">%dh" % len(v), *v)
i = lambda *v: struct.pack(">%di" % len(v), *v)
def u(s):  # writeUTF (no NUL or non-BMP characters here, so plain UTF-8 is modified UTF-8)
    e = s.encode("utf-8"); return struct.pack(">H", len(e)) + e
def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f: f.write(data)

# ---------------------------------------------------------------- data.bin (loadDataTables)
# skill row (11): target type 1..4, kind (1 = magic formula for enemies), effect code (1 heal HP,
# 26..30 element), percent, -, status code, status chance, -, -, MP cost (also power), grid mask
SKILLS = [("治療", (1, 0, 1, 30, 0, 0, 0, 0, 0, 3, 0)),
          ("火球", (3, 1, 27, 0, 0, 0, 0, 0, 0, 4, 128)),
          ("群體治療", (2, 0, 1, 20, 0, 0, 0, 0, 0, 6, 0)),
          ("雷擊", (4, 1, 29, 0, 0, 0, 0, 0, 0, 6, 0x7FFF)),
          ("撕咬", (3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0))]          # enemy only
# item row (9): category 1..6, effect code, amount, -, second effect code, amount, -, -, price
def it(cat, eff=0, amt=0, price=5): return (cat, eff, amt, 0, 1, 0, 0, 0, price)
ITEMS = [("藥草", it(1, 1, 30, 20)), ("魔法水", it(1, 2, 30, 40)), ("萬能藥", it(1, 1, 100, 150)),
         ("解毒草", it(2, 7, 0, 15)), ("力量果", it(6, 3, 2, 300)), ("鐵礦", it(3, 0, 0, 30)),
         ("通行證", it(5, 0, 0, 0))]
ITEMS += [("雜物%d" % n, it(4)) for n in range(len(ITEMS) + 1, 49)] + [("焦炭", it(4, 0, 0, 1))]
# equipment row (10): type 1..9, power, -, target mask, effect code, chance %, -, price, -, -
def eq(t, p, price, mask=1, code=0, pct=0): return (t, p, 0, mask, code, pct, 0, price, 0, 0)
EQUIP = {0: ("短劍", eq(1, 10, 80)), 1: ("十字弩", eq(2, 20, 200)), 2: ("皮甲", eq(8, 4, 60)),
         3: ("木杖", eq(4, 6, 50)), 4: ("布袍", eq(9, 2, 40)), 5: ("長弓", eq(6, 16, 150)),
         6: ("毒刃", eq(1, 14, 300, 1, 7, 20)), 7: ("鐵甲", eq(8, 8, 200)),
         15: ("弩箭", eq(3, 8, 30)), 39: ("箭矢", eq(7, 6, 30))}
EQUIP = [EQUIP.get(n, ("備品%d" % (n + 1), eq(9, 1, 10))) for n in range(40)]
# enemy row (22): -, HP, attack, defence, agility, magic, 3x3 shape (64 = one cell), plain attack %,
# skill (1-based), -, low-HP threshold, low-HP %, low-HP skill, element, exp, gold, drop, %, drop, %, -, -
ENEMIES = [("野狼", (1, 30, 14, 3, 5, 2, 64, 80, 5, 0, 0, 0, 5, 0, 10, 12, 1, 30, 2, 10, 0, 0)),
           ("士兵", (2, 45, 18, 6, 8, 3, 64, 80, 5, 0, 0, 0, 5, 0, 18, 25, 1, 30, 4, 5, 0, 0)),
           ("隊長", (3, 80, 22, 8, 10, 5, 64, 70, 2, 0, 40, 30, 2, 0, 40, 60, 3, 20, 6, 5, 0, 0))]
COMBOS = [(3, 1, 1, 2, 1)]  # result, material 1, -, material 2, - (all 1-based item ids)

d = b(len(SKILLS), len(ITEMS), len(COMBOS), len(EQUIP), len(ENEMIES))
for t in (SKILLS, ITEMS, EQUIP, ENEMIES):
    d += b"".join(u(n) for n, _ in t) + b"".join(h(*r) for _, r in t)
put("data.bin", d + b"".join(h(*r) for r in COMBOS))

# ---------------------------------------------------------------- npc.bin (loadRoles)
IMGS = ["r0", "r1", "r2", "n3", "n4", "e0", "e1", "e2"]
def frame(img, ox, oy, w, hh, rect):  # AnimFrame: one piece at (ox, oy), optional rect, no info, no extra
    o = (ox + w // 2) // 2  # drawFrame mirrors around originX: this origin keeps a mirrored piece in place
    f = b(1) + i(o, 0) + b(img) + i(o - w // 2, oy, 0, 0, w, hh)
    return f + (b(1) + i(*rect) if rect else b(0)) + b(0, 0)
def role(nact, fr): return b(nact) + (b(1) + fr) * nact  # every action holds one frame
BODY = (3, 4, 10, 10)  # collision rect from the role's pixel position (x, y, w, h)
ROLES = [role(9, frame(n, 0, -8, 16, 24, BODY)) for n in range(3)]        # party: actions 0..8
ROLES += [role(1, frame(n, 0, -8, 16, 24, BODY)) for n in (3, 4)]         # NPCs 3, 4
ROLES += [b(0)] * 19                                                      # 5..23 unused
ROLES += [role(1, frame(n, 4, 4, 32, 32, None)) for n in (5, 6, 7)]       # enemies 24..26 (ids 25..27)
put("npc.bin", b(len(IMGS)) + b"".join(map(u, IMGS)) + i(len(ROLES)) +
    b"".join(i(len(r)) + r for r in ROLES))

# ---------------------------------------------------------------- maps (loadMap)
# cell chars: base (event/link/block), case (NPC role + 1), char (actor + 1), sprite (slice + 1)
CELL = {".": (0, 0, 0, 1), "#": (-127, 0, 0, 2), "L": (-100, 0, 0, 3), "K": (-101, 0, 0, 3),
        "S": (1, 0, 0, 4), "W": (3, 0, 0, 4), "E": (4, 0, 0, 1), "B": (0, 0, 1, 1),
        "N": (0, 4, 0, 1), "M": (0, 5, 0, 1), "U": (-102, 0, 0, 3), "2": (0, 0, 2, 1),
        "3": (0, 0, 3, 1), "4": (0, 0, 4, 1), "P": (0, 0, 5, 1), "T": (5, 0, 0, 4), "C": (6, 0, 0, 4), "R": (7, 0, 0, 4), "F": (8, 0, 0, 4), "I": (9, 0, 0, 4),
        "G": (10, 0, 0, 4)}
def mp(roles, tiles, actors, rows, scripts, texts, links, seen, groups, pos):
    grid = [r.ljust(15, ".") for r in rows]
    d = struct.pack(">q", sum(1 << r for r in roles)) + b(15, len(grid), 16, 16)
    d += b(len(tiles), len(actors), sum(r.count(c) for r in grid for c in "NM"))
    d += b"".join(map(u, tiles))
    for a in actors:  # AnimPlayer: x, y, playState, 1 frame, 0 keys; SpriteFrame: 1 piece, flag 1
        a, st = a if isinstance(a, tuple) else (a, 0)  # (image, 1): paused until a script's p
        d += i(0, 0) + b(st, 1, 0) + b(1) + i(0, 0, 0) + b(5, 1) + i(0, 0, 16, 16) + i(a, 0, 0, 0, 0, 16, 16)
    d += b(len(tiles)) + b"".join(i(n, 0, 0, 0, 0, 16, 16) for n in range(len(tiles)))  # SpriteSlices
    d += b"".join(b(*CELL[c]) for r in grid for c in r)
    d += b(len(scripts)) + b"".join(map(u, scripts))
    d += b(len(texts)) + b"".join(b(y, x, len(t)) + b"".join(map(u, t)) for y, x, t in texts)
    d += b(len(links)) + b"".join(u(s) for l in links for s in l) + h(seen)
    return d + b(len(groups)) + b"".join(b(*g) for g in groups) + b(len(pos)) + b"".join(b(*p) for p in pos)

put("0-0.map", mp([0, 1, 2, 3, 4, 24, 25, 26], ["tile0", "tile1", "tile2", "tile3"], [3, 3, 3, 3, (3, 1)], [
    "", ".I.....R..U...C", "..###", "..###.....B", "", ".F............G", "##", "", "....N",
    "..............T", "..............K", "", "...W.......S", ".........234P", "..M", "", "E" * 15,
    "", "", "......LLL"], [
    "b(9)c(0)a(系統,草叢裡有東西。)k(0,0,1)",
    "b(0)c(000)b(0)a(主角,天亮了，該出發了。)a(法師,南邊的路上要小心。)4(100)d(1)",
    "b(8)c(0)a(系統,一口古井，井水很清涼。)",
    "b(0)c(1)a(士兵,站住！不准通過！)l(25,26,0,6,8,0)d(2)a(主角,總算打退他們了。)",
    # search tiles T C R F I G (ScriptTest), between them using every other script command
    "b(8)c(0)a(系統,石碑上刻著泰爾地區的古老傳說：很久以前，一位神射手用一支箭射中了總督帽子上的蘋果，"
    "從此人們便稱他為自由的象徵。據說那支箭至今還掛在村口的老橡樹上，守護著這片山谷的和平。)n(泰爾的人們終於擺脫了總督的暴政。英雄們的故事在山谷間流傳，孩子們在湖邊"
    "玩著射蘋果的遊戲。每當夕陽照在阿爾卑斯山上，老人們就會講起那一天的事情：一支箭，一顆蘋果，一個自由的國度。)"
    "m(泰爾之歌,劇終)",
    "b(8)c(0)b(4)u(0,0)d(1)c(1)v(0,2)0(4,5)c(5)a(系統,不會出現)",
    "b(8)c(0)o(0,3)r()a(系統,看那邊。)e(3)f(3,4,11)w(3,4,8)e(0)1(1,1,6,6)y(1,7,6)z(3,4)g(0,6,1,0)j(0,0)"
    "y(0,3,4)2()q(1,6,12,1)p(5,0)a(系統,大家都就位了。)",
    "b(8)c(0)t()h(1)x()a(系統,天又亮了。)",
    # the wipe into 0-1 ends by running the next command: h(2) outlasts it, so it is the one passed over
    "b(8)c(0)i(0-1,112,160)h(2)a(系統,來到了另一張地圖。)",
    "b(9)c(1)event()a(系統,牆角有個錢袋。)k(0,1,2)k(1,2,1)4(30)"],
    [(8, 4, ["b(0)c(1)a(村民,南邊的路上有士兵把守，小心。)", "a(村民,你們打敗了士兵？真了不起！)"]),
     (14, 2, ["a(老人,年輕人，路上小心。)"])],
    [["0-1", "7", "3", "1", "現在還不能離開。"], ["0-1", "7", "3", "5", "前方危險，暫時不能通過。"],
     ["0-1", "7", "3", "0", ""]],
    0x7FF8, [(25, 0, 0, 50), (25, 25, 0, 30), (25, 26, 27, 20)], [(7, 0, 0), (6, 8, 0), (6, 8, 12)]))
put("0-1.map", mp([0, 1, 2, 4, 24, 25, 26], ["tile0", "tile1", "tile2"], [], [
    "", "......LLL", "", "", "", "..M...M...M", "", "", "", "", "..#####"] + [""] * 19, [],
    [(5, 2, ["a(商人,要買點什麼嗎？)3(0)"]), (5, 6, ["a(鐵匠,來看看武器吧。)3(1)"]),
     (5, 10, ["a(煉金師,兩樣材料可以合成新東西。)5(0)"])],
    [["0-0", "7", "17", "0", ""]], 0x7FF8, [(25, 0, 0, 100)], [(7, 0, 0)]))  # groups unused at stage 5

# ---------------------------------------------------------------- placeholder images, music
def png(w, hh, rgb):
    ch = lambda t, x: struct.pack(">I", len(x)) + t + x + struct.pack(">I", zlib.crc32(t + x))
    row = b"\0" + bytes((rgb >> 16, rgb >> 8 & 255, rgb & 255)) * w
    return (b"\x89PNG\r\n\x1a\n" + ch(b"IHDR", struct.pack(">IIBBBBB", w, hh, 8, 2, 0, 0, 0))
            + ch(b"IDAT", zlib.compress(row * hh, 9)) + ch(b"IEND", b""))
PNGS = {"goods": (167, 20), "fb": (240, 78), "face": (16, 48), "num": (6, 70), "k": (240, 160),
        "mf0": (120, 160), "mf1": (120, 160), "s0": (32, 32), "s1": (32, 32), "tile0": (16, 16),
        "tile1": (16, 16), "tile2": (16, 16), "tile3": (16, 16), "r0": (16, 24), "r1": (16, 24),
        "r2": (16, 24), "n3": (16, 24), "n4": (16, 24), "e0": (32, 32), "e1": (32, 32), "e2": (32, 32)}
for n, (name, (w, hh)) in enumerate(PNGS.items()):  # a distinct colour per image
    put(name + ".png", png(w, hh, (n * 0x3B5D27 + 0x40A0E0) & 0xFFFFFF))
TITLE = {"logo": (326, 144, 0x3060C0),   # ElrofenCanvas's largest cut: x 302 + w 24, y 115 + h 29
         "menu": (240, 195, 0x804020),   # 240x162 picture + three 79x33 buttons at y 162
         "k2": (16, 16, 0x20A040),       # tile drawn 15 times across the top
         "about": (160, 120, 0xC040A0)}  # centred on (120, 160)
for name, (w, hh, rgb) in TITLE.items():
    put(name + ".png", png(w, hh, rgb))
put("1.mid", b"MThd" + i(6) + h(0, 1, 96) + b"MTrk" + i(5) + bytes((0x83, 0, 0xFF, 0x2F, 0)))
