#!/usr/bin/env python3
"""Resource generator for the game: writes every classpath resource the code opens.

    python3 tools/gen_resources.py          # writes src/main/resources (Python 3, stdlib only)

It produces the data tables (string/item/mission/monster/mate/skill.dat), the event scripts
(script.dat, layout of Settings.loadScript), two walkable levels (layer/sprite/scene.dat), the
.bin animations with their PNG sheets (one flat colour a cell), blank placeholder PNGs (one flat
colour an image) and tiny MIDI tracks (sound.dat, gj.mid). Output is deterministic; re-running
overwrites the same files. Ids follow the tables in Constants.java, GameData.java and Item.java
(kinds, shopTables, maxLevelItems, skillTable, skillRules, stageIds, levelMusic, monsterNames).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- binary writing (DataOutput)
def mutf8(s):
    """Java modified UTF-8 (writeUTF body)."""
    b = bytearray()
    units = s.encode('utf-16-be')
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(b)


class Out:
    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        assert 0 <= v < 256, v
        self.b.append(v)

    def u16(self, v):
        assert 0 <= v < 65536, v
        self.b += struct.pack('>H', v)

    def s16(self, v):
        assert -32768 <= v < 32768, v
        self.b += struct.pack('>h', v)

    def i32(self, v):
        self.b += struct.pack('>i', v)

    def i64(self, v):
        self.b += struct.pack('>q', v)

    def utf(self, s):
        d = mutf8(s)
        self.u16(len(d))
        self.b += d

    def shorts(self, a):        # TextUtil.readShortArray2
        self.u16(len(a))
        for v in a:
            self.s16(v)

    def strings(self, a):       # TextUtil.readStringArray
        self.u16(len(a))
        for s in a:
            self.utf(s)

    def matrix(self, m):        # TextUtil.readShortMatrix
        self.u16(len(m))
        for row in m:
            self.shorts(row)


def write(name, data):
    path = os.path.join(OUT, name)
    with open(path, 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- PNG (palette, optional alpha)
def png_bytes(w, h, pal, px, transparent):
    raw = b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in pal))
    if transparent:
        out += chunk(b'tRNS', b'\0')          # palette index 0 is fully transparent
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


class Canvas:
    def __init__(self, w, h, bg=0x000000, transparent=False):
        self.w, self.h, self.transparent = w, h, transparent
        self.pal = [bg]
        self.px = bytearray(w * h)

    def ci(self, rgb):
        if rgb not in self.pal[1 if self.transparent else 0:]:
            self.pal.append(rgb)
            assert len(self.pal) <= 256
            return len(self.pal) - 1
        return self.pal.index(rgb, 1 if self.transparent else 0)

    def rect(self, x, y, w, h, rgb):
        c = self.ci(rgb)
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = c

    def save(self, name):
        write(name, png_bytes(self.w, self.h, self.pal, self.px, self.transparent))


def plain(name, w, h, rgb):
    """A placeholder image: one flat colour."""
    Canvas(w, h, rgb).save(name)


# ---------------------------------------------------------------- animation frame block
def frame_block(rects, frames, actions):
    """Animation.readFrames: rects (x,y,w,h); frames = [[(rect, flip, dx, dy)...]...];
    actions = [[(frame, ticks)...]...]."""
    o = Out()
    o.i32(len(rects))
    for r in rects:
        for v in r:
            o.i32(v)
    o.u8(len(frames))
    for parts in frames:
        o.u8(0), o.u8(0), o.u8(len(parts))
        for (ri, flip, dx, dy) in parts:
            assert 0 <= ri < len(rects)
            o.s16(ri), o.s16(flip), o.s16(dx), o.s16(dy)
    o.u8(len(actions))
    for seq in actions:
        assert seq, 'empty action'
        o.u8(0), o.u8(len(seq))
        for (f, t) in seq:
            assert 0 <= f < len(frames) and 0 <= t < 64
            v = f | t << 10
            o.u8(v & 255), o.u8(v >> 8)
        o.s16(0), o.s16(0)
    return o.b


class Sheet:
    """A PNG sheet plus its cells; every cell becomes one single-part frame."""
    def __init__(self, w, h):
        self.c = Canvas(w, h, 0, transparent=True)
        self.rects, self.frames = [], []

    def cell(self, x, y, w, h, anchor='bottom', rgb=None):
        """A frame over the rect x, y, w, h, filled with rgb when given."""
        if rgb is not None:
            self.c.rect(x, y, w, h, rgb)
        dx, dy = {'bottom': (-(w // 2), -h), 'center': (-(w // 2), -(h // 2)),
                  'topleft': (0, 0)}[anchor] if isinstance(anchor, str) else anchor
        self.rects.append((x, y, w, h))
        self.frames.append([(len(self.rects) - 1, 0, dx, dy)])
        return len(self.frames) - 1

    def block(self, actions):
        return frame_block(self.rects, self.frames, actions)


def write_bin(base, sheet, actions):
    """/<base>.bin = UTF image base + frame block; the sheet goes to /<base>.png."""
    o = Out()
    o.utf('/' + base)
    o.b += sheet.block(actions)
    write(base + '.bin', o.b)
    sheet.c.save(base + '.png')


def loop(f, t=3):
    return [(f, t)]


def seq(*fs, t=2):
    return [(f, t) for f in fs]


# ---------------------------------------------------------------- sprite colours (one flat colour a cell)
WHITE = 0xFFFFFF
MATE_COLORS = [0x3050C0, 0xE070A0, 0xC07030, 0x40A060, 0x902020]   # 张子龙 吴佩儿 脱脱 桂岚 震天
NPC_COLORS = [0x808080, 0xC0A040, 0x606090, 0x70A0A0, 0xD05050]    # 村长 商人 教头 说书人 艺人
NPC_KINDS = (41, 43, 44, 45, 46)   # talkable NPC kinds (> 40, never barrier)


# ---------------------------------------------------------------- tables taken from the code
SHOP_IDS = [181, 183, 185, 187, 189, 192, 1, 24, 47, 70, 93, 113, 133, 179, 180,
            182, 184, 186, 188, 190, 191, 193, 7, 30, 53, 76, 98, 118, 138, 197]  # Constants.shopTables
MAX_LEVEL_ITEMS = [6, 12, 18, 23, 29, 35, 41, 46, 52, 58, 64, 69, 75, 81, 87, 92,
                   97, 102, 107, 112, 117, 122, 127, 132, 137, 142, 147, 152]        # Constants.maxLevelItems
MONSTER_NAMES = ['', '山贼', '喽啰', '野狼', '毒蛇', '僵尸', '蝙蝠', '野猪', '元兵', '刀客', '弓手',
                 '枪兵', '妖狐', '震天', '骷髅', '巨熊', '元将', '术士', '铁卫', '石人', '火魔', '冰魔']  # GameData
STAGE_IDS = [0, 1]            # GameData.stageIds: level 1 -> 1, every other level 0
MATES = ['张子龙', '吴佩儿', '脱脱', '桂岚']


# ---------------------------------------------------------------- string.dat
STRINGS = ['tile.png', 'hero.png', 'mates.png', 'obj.png', 'mon.png', 'npc.png']
IMG_TILE, IMG_HERO, IMG_MATES, IMG_OBJ, IMG_MON, IMG_NPC = range(6)


def S(text):
    """String id of text in string.dat (added on first use)."""
    if text not in STRINGS:
        STRINGS.append(text)
    return STRINGS.index(text)


# ---------------------------------------------------------------- item.dat (ids 0-197)
ITEM_FIELDS = ['kind', 'name', 'icon', 'desc', 'price', 'hp', 'mp', 'atk', 'def', 'spd', 'hit',
               'dodge', 'crit', 'lvl', 'target', 'effect', 'duration', 'sell', 'recipe', 'sound',
               'rate']
CURE_POISON, CURE_BURN, CURE_STUN, REVIVE, HP_PCT, MP_PCT = 1, 2, 4, 8, 16, 32   # Item.effectIds bits


def items():
    it = [dict(kind=8, name='无', icon=0, desc='', price=0, hp=0, mp=0, atk=0, def_=0, spd=0, hit=0,
               dodge=0, crit=0, lvl=1, target=0, effect=0, duration=0, sell=0, recipe=[], sound=0,
               rate=100) for _ in range(198)]

    def put(i, **kw):
        it[i].update(kw)
        it[i]['sell'] = it[i]['price'] // 2

    # kinds: -(t+1) mate weapon, 0 title, 1 weapon, 2 armour, 3 helmet, 4 accessory,
    # 5 medicine, 6 crystal, 7 scroll, 8 other (Item.java)
    weapons = [('青锋剑', '龙泉剑', '玄铁剑', '无双'), ('柳叶刀', '峨眉刺', '鸳鸯钺', '银狐'),
               ('弯刀', '狼牙棒', '开山斧', '双煞'), ('短弓', '长弓', '铁胎弓', '星辰')]
    for t in range(4):
        start = 1 + 23 * t
        for chain, (first, length) in enumerate(((0, 6), (6, 6), (12, 6), (18, 5))):
            for step in range(length):
                i = start + first + step
                nm = weapons[t][chain] + ('' if step == 0 else '+%d' % step)
                put(i, kind=-(t + 1), name=nm, icon=1 + chain, atk=8 + chain * 10 + step * 4,
                    crit=chain * 10 + step * 5, price=300 + chain * 800 + step * 200,
                    lvl=1 + chain * 5, rate=max(20, 80 - step * 12),
                    desc='%s专用兵器，攻击+%d' % (MATES[t], 8 + chain * 10 + step * 4))
    gear = [(2, 93, ('布衣', '皮甲', '锁子甲', '金丝甲'), 'def'),
            (3, 113, ('头巾', '皮帽', '铁盔', '紫金冠'), 'def'),
            (4, 133, ('玉佩', '护身符', '灵珠', '龙鳞'), 'dodge')]
    for kind, base, names, stat in gear:
        for chain in range(4):
            for step in range(5):
                i = base + chain * 5 + step
                val = 3 + chain * 6 + step * 2
                kw = {('def_' if stat == 'def' else stat): val * (1 if stat == 'def' else 5)}
                if kind == 2:
                    kw['hp'] = 20 * (chain + 1) + 10 * step
                if kind == 4:
                    kw['spd'] = chain + step // 2
                put(i, kind=kind, name=names[chain] + ('' if step == 0 else '+%d' % step),
                    icon=5 + kind, price=200 + chain * 600 + step * 150, lvl=1 + chain * 5,
                    rate=max(20, 80 - step * 12), desc='%s+%d' % ('防御' if stat == 'def' else '躲避',
                                                              kw.get('def_', kw.get('dodge'))), **kw)
    put(153, kind=7, name='藏宝图', icon=9, desc='一张残破的藏宝图。', price=0)
    put(154, kind=7, name='武功秘籍', icon=9, desc='记载着上乘武功的秘籍。', price=0)
    titles = ['痴情种', '怜香惜玉', '红颜知己', '侠骨柔情', '情圣',
              '小赌怡情', '赌坛新秀', '赌侠', '赌圣', '赌神', '巧匠', '铸剑师', '神匠',  # luck 1-5, forge
              '热心人', '侠义之士', '除暴安良', '江湖豪侠', '一代宗师',
              '小有积蓄', '富甲一方', '腰缠万贯', '富可敌国', '金陵首富']
    for k, nm in enumerate(titles):
        put(155 + k, kind=0, name=nm, icon=10, desc='称号：攻击+%d' % (2 + k // 5 * 2),
            atk=2 + k // 5 * 2, lvl=1, price=0)
    put(178, kind=8, name='神秘碎片', icon=11, desc='不知有何用处。', price=10)
    put(179, kind=6, name='武器晶石', icon=12, desc='强化武器用的晶石。', price=500)
    put(180, kind=6, name='防具晶石', icon=12, desc='强化防具与饰品用的晶石。', price=500)
    put(197, kind=6, name='超级晶石', icon=13, desc='强化成功率50%的珍贵晶石。', price=3000)
    meds = [  # id, name, hp, mp, effect bits, price, desc
        (181, '金疮药', 80, 0, 0, 50, '恢复80点生命'),
        (182, '大金疮药', 250, 0, 0, 150, '恢复250点生命'),
        (183, '熏肉炒饭', 400, 0, 0, 300, '恢复400点生命'),
        (184, '回气丹', 0, 40, 0, 60, '恢复40点真气'),
        (185, '大回气丹', 0, 120, 0, 180, '恢复120点真气'),
        (186, '解毒丹', 0, 0, CURE_POISON, 40, '解除中毒'),
        (187, '牛鞭汤', 50, 50, HP_PCT | MP_PCT, 400, '恢复50%生命与真气'),
        (188, '退火散', 0, 0, CURE_BURN, 40, '解除灼烧'),
        (189, '醒神丹', 0, 0, CURE_STUN, 40, '解除眩晕'),
        (190, '万灵丹', 0, 0, CURE_POISON | CURE_BURN | CURE_STUN, 150, '解除所有异常'),
        (191, '九转丹', 100, 0, HP_PCT, 600, '生命全满'),
        (192, '小还魂丹', 30, 0, REVIVE | HP_PCT, 500, '复活并恢复30%生命'),
        (193, '大还魂丹', 100, 0, REVIVE | HP_PCT, 1500, '复活并恢复全部生命'),
        (194, '桂花糕', 150, 20, 0, 120, '恢复150点生命和20点真气'),
        (195, '女儿红', 0, 80, 0, 100, '恢复80点真气'),
        (196, '天山雪莲', 100, 100, HP_PCT | MP_PCT | CURE_POISON | CURE_BURN | CURE_STUN, 2000,
         '生命真气全满并解除异常')]
    for i, nm, hp, mp, eff, price, desc in meds:
        put(i, kind=5, name=nm, icon=14, hp=hp, mp=mp, effect=eff, price=price, desc=desc, target=1)
    for i in range(198):
        assert it[i]['name'], i
    for i in SHOP_IDS:                       # everything sold has a price
        assert it[i]['price'] > 0, i
    for i in MAX_LEVEL_ITEMS:                # strengthening chains end where Constants says
        assert '+' in it[i]['name'] and '+' not in it[i + 1]['name'], i
    return it


def write_items():
    it = items()
    o = Out()
    for f in ITEM_FIELDS:
        key = 'def_' if f == 'def' else f
        col = [x[key] for x in it]
        if f in ('name', 'desc'):
            o.strings(col)
        elif f == 'recipe':
            o.matrix(col)
        else:
            o.shorts(col)
    write('item.dat', o.b)
    return it


# ---------------------------------------------------------------- mission.dat (Message tables)
def write_missions():
    main = [('初到金陵', '去找村长打听消息。', 0, 0),
            ('村外妖患', '击退村外作乱的妖怪，向村长复命。', 300, 60),
            ('游历江湖', '四处走走，结识更多的同伴。', 0, 0)]
    side = [('教头的考验', '与教头切磋武艺并取胜。', 200, 80)]
    n = 12
    main += [('江湖路远', '敬请期待。', 0, 0)] * (n - len(main))
    side += [('江湖传闻%d' % i, '尚未听说。', 0, 0) for i in range(len(side), n)]
    other = [('杂事', '没有可做的事。', 0, 0)] * n
    z = [0] * n
    S_, s_ = 'S', 's'
    cols = [(S_, [q[1] for q in other]), (S_, [q[0] for q in other]), (s_, z), (s_, z), (s_, z), (s_, z),
            (s_, [q[2] for q in other]), (s_, [q[3] for q in other]), (s_, z),
            (S_, [q[1] for q in main]), (S_, [q[0] for q in main]), (s_, z),
            (s_, [q[2] for q in main]), (s_, [q[3] for q in main]), (s_, z), (s_, z),
            (S_, [q[0] for q in side]), (S_, [q[1] for q in side]), (S_, [q[0] for q in side]), (s_, z),
            (s_, [q[2] for q in side]), (s_, [q[3] for q in side]), (s_, z), (s_, z)]
    assert len(cols) == 24
    o = Out()
    for kind, col in cols:
        o.strings(col) if kind == 'S' else o.shorts(col)
    write('mission.dat', o.b)


# ---------------------------------------------------------------- monster.dat, mate.dat, skill.dat
def write_monster():
    o = Out()
    # baseHp, baseAttack, baseDefense, baseSpeed, hp/attack/defense/speed variation per level, dodge per mille
    for v in (30, 14, 2, 7, 30, 4, 1, 0, 50):
        o.s16(v)
    write('monster.dat', o.b)


def write_mates():
    # baseLife maxRage energy skillPower(attack) magic defense crit dodge exp moveSpeed(speed)
    # range(hp growth) agility magicGrowth defenseGrowth critGrowth dodgeGrowth expGrowth
    # moveSpeedGrowth spirit(attack growth) luck   -- see GameData.computeXxx(Mate)
    rows = [(220, 100, 0, 26, 40, 6, 80, 50, 40, 10, 30, 10, 5, 2, 3, 2, 25, 0, 5, 10),
            (160, 100, 0, 18, 70, 4, 60, 90, 40, 12, 20, 12, 8, 1, 2, 3, 25, 0, 3, 10),
            (280, 100, 0, 30, 25, 9, 100, 30, 40, 8, 40, 8, 3, 3, 4, 1, 25, 0, 6, 10),
            (180, 100, 0, 22, 55, 5, 120, 80, 40, 11, 25, 11, 6, 2, 5, 3, 25, 0, 4, 10)]
    o = Out()
    o.s16(len(rows))
    for row, name in zip(rows, MATES):
        assert len(row) == 20
        for v in row:
            o.s16(v)
        o.utf(name)
    write('mate.dat', o.b)


# Hero/monster battle actions: 0 idle 1 attack 2 cast 3 attack 4 hit 5 weak 6 dead 7 victory
# 8 guard 9 intro attack 10-12 idle 13 turn-bar icon.
A_ATTACK, A_CAST = 1, 2
# Skill rows: name, desc, kind (0 active 1 passive), mp cost, power %, effect (-1 melee, 0 ally
# heal/buff, n = /zdtexiao action), anim [action, hit frames...], targets [n-1, status turns 0-9],
# heal, heal %, passive stats {field: value}.
SKILLS = [
    ('普通攻击', '张子龙的剑击。', 0, 0, 100, -1, [A_ATTACK, 2], [0], 0, 0, {}),
    ('普通攻击', '吴佩儿的刀法。', 0, 0, 100, -1, [A_ATTACK, 2], [0], 0, 0, {}),
    ('普通攻击', '脱脱的重击。', 0, 0, 100, -1, [A_ATTACK, 2], [0], 0, 0, {}),
    ('普通攻击', '桂岚的箭术。', 0, 0, 100, -1, [A_ATTACK, 2], [0], 0, 0, {}),
    ('破军斩', '对一个敌人造成180%伤害。', 0, 15, 180, 4, [A_CAST, 2, 5], [0], 0, 0, {}),
    ('回春术', '为一名同伴恢复生命。', 0, 12, 0, 0, [A_CAST, 2], [0], 80, 10, {}),
    ('裂地击', '攻击全体敌人。', 0, 18, 120, 6, [A_CAST, 3, 6], [3], 0, 0, {}),
    ('护体真气', '被动：防御+8，生命+60，躲避+20。', 1, 0, 0, 0, [0], [0], 0, 0,
     {'baseDamage': 8, 'hitRate': 60, 'duration': 20}),
    ('龙啸九天', '怒气技：攻击全体敌人250%伤害。', 0, 0, 250, 7, [A_CAST, 2, 4, 6], [3], 0, 0, {}),
    ('百花缭乱', '怒气技：全体同伴恢复生命并复活。', 0, 0, 0, 0, [A_CAST, 2], [2, 0, 0, 0, 0, 0, 1],
     200, 20, {}),
    ('苍狼啸月', '怒气技：对一个敌人造成400%伤害。', 0, 0, 400, 32, [A_CAST, 2, 4, 6], [0], 0, 0, {}),
    ('星落', '怒气技：攻击全体敌人并可能灼烧。', 0, 0, 200, 34, [A_CAST, 3, 6],
     [3, 0, 0, 0, 0, 0, 0, 0, 3], 0, 0, {}),
    ('铁骨功', '被动：防御+5，生命+50。', 1, 0, 0, 0, [0], [0], 0, 0, {'baseDamage': 5, 'hitRate': 50}),
    ('毒刃术', '攻击一个敌人，可能使其中毒。', 0, 10, 110, 29, [A_CAST, 3], [0, 0, 0, 0, 0, 0, 0, 3],
     0, 0, {}),
]


def write_skills():
    n = len(SKILLS)
    col = {k: [0] * n for k in ('levels', 'energyCosts', 'baseDamages', 'ranges', 'cooldowns',
                                 'durations', 'hitRates', 'critRates', 'minLevels', 'maxLevels',
                                 'speeds', 'powers', 'unused', 'healAmounts', 'costMps', 'bonuses',
                                 'shields', 'extra', 'kinds')}
    names, descs, effects, anims, targets = [], [], [], [], []
    for i, (nm, desc, kind, cost, power, eff, anim, tgt, heal, healpct, passive) in enumerate(SKILLS):
        names.append(nm), descs.append(desc)
        col['kinds'][i], col['levels'][i], col['energyCosts'][i] = kind, 1, cost
        col['minLevels'][i], col['maxLevels'][i], col['powers'][i] = 1, 10, power
        col['healAmounts'][i], col['bonuses'][i] = heal, healpct
        for field, v in passive.items():   # Mate.recalcStats passive fields
            col[{'baseDamage': 'baseDamages', 'hitRate': 'hitRates', 'duration': 'durations'}[field]][i] = v
        effects.append([eff]), anims.append(anim), targets.append(tgt)
    o = Out()
    o.strings(names), o.strings(descs)
    for k in ('kinds', 'levels', 'energyCosts', 'baseDamages', 'ranges', 'cooldowns', 'durations',
              'hitRates', 'critRates'):
        o.shorts(col[k])
    o.strings([''] * n)                                  # extraNames
    o.shorts(col['minLevels']), o.shorts(col['maxLevels'])
    o.matrix(effects)
    o.shorts(col['speeds']), o.shorts(col['powers'])
    o.matrix(anims)
    for k in ('unused', 'healAmounts', 'costMps', 'bonuses'):
        o.shorts(col[k])
    o.matrix(targets)
    o.shorts(col['shields']), o.shorts(col['extra'])
    write('skill.dat', o.b)


# ---------------------------------------------------------------- sounds (MIDI)
def midi(notes, program, tempo=500000):
    """Format-0 MIDI: notes = [(pitch or None, eighths)]."""
    def vlq(v):
        b = [v & 0x7F]
        v >>= 7
        while v:
            b.insert(0, 0x80 | v & 0x7F)
            v >>= 7
        return bytes(b)
    trk = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\0\xc0' + bytes([program])
    rest = 0
    for p, d in notes:
        if p is None:
            rest += d * 48
            continue
        trk += vlq(rest) + bytes([0x90, p, 90]) + vlq(d * 48) + bytes([0x80, p, 0])
        rest = 0
    trk += vlq(rest) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def tune(text):
    names = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}
    out = []
    for tok in text.split():
        note, d = tok.split(':')
        out.append((None if note == 'R' else 12 * (int(note[-1]) + 1) + names[note[0]], int(d)))
    return out


TRACKS = [  # 0 title, 1 field (level 0), 2 field (level 1), 3-4 spare, 5 field battle, 6 scripted battle, 7-8 spare
    (73, 'E5:2 G5:2 A5:4 G5:2 E5:2 D5:4 E5:2 G5:2 C6:4 A5:4 G5:8'),
    (48, 'A4:4 C5:4 E5:8 D5:4 C5:4 A4:8'),
    (24, 'G4:2 A4:2 C5:4 D5:2 E5:2 D5:4 C5:2 A4:2 G4:8'),
    (0, 'C5:2 E5:2 G5:4 E5:4 C5:8'),
    (0, 'D5:4 F5:4 A5:8'),
    (30, 'E4:1 E4:1 G4:2 E4:1 E4:1 A4:2 E4:1 E4:1 B4:2 A4:2 G4:2'),
    (30, 'A4:1 A4:1 C5:2 A4:1 A4:1 D5:2 A4:1 A4:1 E5:2 D5:2 C5:2'),
    (56, 'C5:2 E5:2 G5:2 C6:6'),
    (0, 'C4:8'),
]


def write_sounds():
    data = [midi(tune(t), prog) for prog, t in TRACKS]
    o = Out()
    o.i32(len(data) + 1)                  # XTools: soundCount = N - 1 playable tracks
    pos = 0
    for d in data + [b'']:
        o.i32(pos)
        pos += len(d)
    for d in data:
        o.b += d
    write('sound.dat', o.b)
    write('gj.mid', midi(tune('C5:1 E5:1 G5:1 C6:3'), 11))


# ---------------------------------------------------------------- battle / intro / UI animations
def write_anims():
    # /zhujue01-04 (heroes) and /guai_<id> (monsters): 14 actions, cells 24x32 (+ 10x10 icon)
    poses = ['stand', 'attack', 'cast', 'hurt', 'dead', 'win']

    def fighter_sheet(color):
        sh = Sheet(6 * 28 + 12, 32)
        cells = {}
        for k, pose in enumerate(poses):
            cells[pose] = sh.cell(k * 28, 0, 28, 32, rgb=color)
        cells['icon'] = sh.cell(6 * 28, 0, 10, 10, 'center', color)
        c = cells
        acts = [loop(c['stand']),
                seq(c['stand'], c['attack'], c['attack'], c['attack'], c['stand']),
                seq(c['cast'], c['cast'], c['cast'], c['cast'], c['stand']),
                seq(c['stand'], c['attack'], c['attack'], c['attack'], c['stand']),
                seq(c['hurt'], c['hurt'], c['hurt']),
                loop(c['hurt'], 4), loop(c['dead'], 4),
                seq(c['win'], c['stand'], t=4), loop(c['cast'], 4),
                seq(c['stand'], c['attack'], c['attack'], c['attack'], c['attack'], c['stand'], t=3),
                loop(c['stand']), loop(c['stand']), loop(c['stand']), loop(c['icon'], 4)]
        return sh, acts

    for t in range(4):
        sh, acts = fighter_sheet(MATE_COLORS[t])
        write_bin('zhujue0%d' % (t + 1), sh, acts)
    for mid in range(len(MONSTER_NAMES)):
        col = [0xA04040, 0x8060C0, 0x60A040, 0x909090, 0x40A0A0, 0xC0A040, 0x705030][mid % 7]
        if mid == 13:      # 震天: the intro's fifth hero
            col = MATE_COLORS[4]
        sh, acts = fighter_sheet(col)
        write_bin('guai_%d' % mid, sh, acts)

    # /touxiang_0-4 portraits 40x48: 3 expressions (event 2/44 third argument), centred (Hud panel)
    for t in range(5):
        sh = Sheet(3 * 40, 48)
        for k in range(3):
            sh.cell(k * 40, 0, 40, 48, 'center', MATE_COLORS[t])
        write_bin('touxiang_%d' % t, sh, [loop(0), loop(1), loop(2)])

    # /zdtexiao: 40 effect actions (23 hit spark, 0 heal, 26 death, 28 freeze, 29 poison,
    # 33 monster special, 34 burn; skills use 4, 6, 7, 29, 32, 34)
    colors = [0x40FF60, 0xFFFFFF, 0xFFD040, 0xFF4040, 0x80C0FF, 0xC060FF, 0xFF8020, 0xA0A0A0]
    sh = Sheet(len(colors) * 24, 48)
    small, big = [], []
    for k, col in enumerate(colors):
        small.append(sh.cell(k * 24, 0, 24, 24, (-12, -28), col))
        big.append(sh.cell(k * 24, 24, 24, 24, (-12, -28), col))
    special = {0: 0, 23: 1, 26: 7, 28: 4, 29: 5, 33: 5, 34: 6, 4: 3, 6: 2, 7: 2, 32: 4}
    acts = []
    for a in range(40):
        k = special.get(a, a % len(colors))
        acts.append(seq(small[k], big[k], small[k], big[k], small[k]))
    write_bin('zdtexiao', sh, acts)

    # /mingzi: name tags, actions 3i, 3i+1, 3i+2 for heroes 0-4
    sh = Sheet(64, 16 * 5)
    acts = []
    for i in range(5):
        f = sh.cell(0, i * 16, 64, 14, 'center', MATE_COLORS[i])
        acts += [loop(f), loop(f), loop(f)]
    write_bin('mingzi', sh, acts)

    # /jiantou: main-menu label for item id n (0 new 1 continue 2 help 3 about 4 music 5 exit 8 more)
    sh = Sheet(80, 14 * 9)
    acts = [loop(sh.cell(0, i * 14, 80, 13, 'center', 0x402010)) for i in range(9)]
    write_bin('jiantou', sh, acts)

    # /shaizi: dice, 0 rolling, 1 settling, 2-7 faces 1-6
    sh = Sheet(6 * 18, 18)
    faces = [sh.cell(n * 18, 0, 18, 18, 'center', WHITE) for n in range(6)]
    acts = [[(f, 1) for f in faces], [(f, 3) for f in faces[::2]]] + [loop(f) for f in faces]
    write_bin('shaizi', sh, acts)

    # /k_map_sign: minimap markers (3 hero, 2 second marker)
    sh = Sheet(20, 5)
    for i, col in enumerate((0xFFFFFF, 0x00FF00, 0x4080FF, 0xFFFF00)):
        sh.cell(i * 5, 0, 5, 5, 'center', col)
    write_bin('k_map_sign', sh, [seq(0, 0), loop(1), seq(2, 2), seq(3, 3)])

    # /yezi: leaves; actions 0/2 shadow, 1/3 leaf
    sh = Sheet(24, 4)
    for i, col in enumerate((0x404040, 0x60A030, 0x404040, 0xC08030)):
        sh.cell(i * 6, 0, 6, 4, 'center', col)
    write_bin('yezi', sh, [loop(0), loop(1), loop(2), loop(3)])

    # /battlejiantou (battle target arrow) and /k_select (menu cursor)
    sh = Sheet(9, 6)
    sh.cell(0, 0, 9, 6, (-4, -6), 0xFFE040)
    sh.frames.append([(0, 0, -4, -8)])
    write_bin('battlejiantou', sh, [seq(0, 1, t=3), loop(0)])
    sh = Sheet(8, 9)
    sh.cell(0, 0, 8, 9, (-8, -4), 0xFFE040)
    sh.frames.append([(0, 0, -10, -4)])
    write_bin('k_select', sh, [seq(0, 1, t=3), loop(0)])


# ---------------------------------------------------------------- field sprites (sprite.dat)
def field_sheets():
    """Draws the field sheets named in string.dat; returns {kind: (image id, block)}."""
    rec = {}

    def walker(sheet, x0, y0, color):
        """8 cells (4 facings x stand/step) at x0,y0 -> 8 actions: 0-3 stand, 4-7 walk."""
        stand, step = [], []
        for f in range(4):
            stand.append(sheet.cell(x0 + f * 16, y0, 16, 24, (-8, -20), color))
            step.append(sheet.cell(x0 + 64 + f * 16, y0, 16, 24, (-8, -20), color))
        return [loop(stand[f]) for f in range(4)] + [seq(stand[f], step[f], t=2) for f in range(4)]

    def on(canvas):
        """A fresh frame list drawing on an existing canvas."""
        sheet = Sheet(1, 1)
        sheet.c = canvas
        return sheet

    hero = Sheet(128, 24)
    rec[0] = (IMG_HERO, hero.block(walker(hero, 0, 0, MATE_COLORS[0])))
    hero.c.save(STRINGS[IMG_HERO])

    mates = Canvas(128, 72, 0, transparent=True)   # kind 1 = mate 2, kind 2 = mate 1, kind 3 = mate 3
    for kind, mate in ((1, 2), (2, 1), (3, 3)):
        sub = on(mates)
        rec[kind] = (IMG_MATES, sub.block(walker(sub, 0, (mate - 1) * 24, MATE_COLORS[mate])))
    mates.save(STRINGS[IMG_MATES])

    npc = Canvas(128, 24 * len(NPC_KINDS), 0, transparent=True)
    for row, kind in enumerate(NPC_KINDS):
        sub = on(npc)
        rec[kind] = (IMG_NPC, sub.block(walker(sub, 0, row * 24, NPC_COLORS[row])))
    npc.save(STRINGS[IMG_NPC])

    mon = Sheet(32, 16)
    mon.cell(0, 0, 16, 16, (-8, -12), 0xA04040), mon.cell(16, 0, 16, 16, (-8, -12), 0xA04040)
    rec[5] = (IMG_MON, mon.block([seq(0, 1, t=4), loop(0)]))
    mon.c.save(STRINGS[IMG_MON])

    # obj.png: popup bubbles (kind 6), trigger (4), exit (13), decor (14), chest (18)
    obj = Sheet(160, 48)
    c = obj.c
    bubbles = [obj.cell(i * 16, 0, 15, 13, (-7, -13), WHITE) for i in range(9)]
    rec[6] = (IMG_OBJ, obj.block([seq(b, b, b, b, t=3) for b in bubbles]))

    def cells(spec):
        """The other object kinds: own frame lists over the same sheet."""
        s = on(c)
        return s, [s.cell(*a) for a in spec]
    s, (blank,) = cells([(159, 47, 1, 1, 'center')])      # fully transparent pixel
    rec[4] = (IMG_OBJ, s.block([loop(blank), loop(blank)]))
    s, (door,) = cells([(0, 16, 16, 16, 'center', 0xC0A060)])
    rec[13] = (IMG_OBJ, s.block([loop(door)]))
    s, (f1, f2, fw, puff) = cells([(16, 16, 16, 16, (-8, -14), 0xFF8020), (32, 16, 16, 16, (-8, -14), 0xFF6020),
                                   (48, 16, 16, 16, (-8, -14), 0xFFFF80), (64, 16, 16, 16, (-8, -14), WHITE)])
    rec[14] = (IMG_OBJ, s.block([seq(puff, f2, puff, t=3), seq(f1, f2, t=3), seq(fw, puff, fw, puff, fw, t=3)]))
    s, (closed, opened) = cells([(80, 18, 16, 14, (-8, -10), 0x905020), (96, 16, 16, 16, (-8, -12), 0x402010)])
    rec[18] = (IMG_OBJ, s.block([loop(closed), loop(opened)]))
    c.save(STRINGS[IMG_OBJ])
    return rec


# ---------------------------------------------------------------- tiles and levels
T_GRASS, T_PATH, T_TREE, T_WATER, T_SNOW, T_FLOWER, T_WALL, T_SNOWTREE = range(8)


def write_tiles():
    c = Canvas(64, 32, 0)
    spec = [0x50A040, 0xC0A070, 0x206020, 0x3060C0, 0xE8E8F0, 0xFF80A0, 0x907060, 0x306030]
    for i, rgb in enumerate(spec):
        c.rect(i % 4 * 16, i // 4 * 16, 16, 16, rgb)
    c.save(STRINGS[IMG_TILE])


COLS, ROWS = 16, 21           # 256 x 336 px: fits screens up to 240 x 320 (camera clamp needs +6)


def px(tx):
    return tx * 16 + 8


def actor(kind, x, y, params=(), flags=0x08, action=0, box=10):
    bx = box if isinstance(box, tuple) else (box, box)
    return dict(kind=kind, x=x, y=y, params=list(params), flags=flags, action=action,
                box=(x - bx[0], y - bx[1], x + bx[0], y + bx[1]))


def common(hero):
    """Actors 0-4 of every level: hero, talk popup, followers (kinds 2, 1, 3 = mates 1, 2, 3)."""
    return [actor(0, *hero), actor(6, 0, 0, flags=0),
            actor(2, *hero, flags=0), actor(1, *hero, flags=0), actor(3, *hero, flags=0)]


# script ids (NPC/trigger p0)
SC_INTRO, SC_ELDER, SC_MERCHANT, SC_TRAINER, SC_STORY, SC_JUGGLER = range(6)

LEVELS = {
    # level 0: 金陵郊外 (snow); exit at the bottom back to level 1
    0: dict(ground=T_SNOW, border=T_SNOWTREE, actors=common((px(7), px(16))) + [
        actor(46, px(7), px(9), [SC_JUGGLER]),                       # 5 艺人 (script 5)
        actor(14, px(10), px(6), action=1),                          # 6 campfire (decor)
        actor(14, px(10), px(9), flags=0),                           # 7 effect actor, hidden
        actor(18, px(3), px(12), [0, 113, 1]),                       # 8 chest: 头巾
        actor(5, px(11), px(13), [3, 2, 4, 1]),                      # 9 monster: 野狼 L2 + 毒蛇 L1
        actor(13, px(7), px(19), [1, 0, 0], box=(24, 8)),            # 10 exit -> level 1, actor 0
    ]),
    # level 1: 金陵城, the new-game level; exit at the top to level 0
    1: dict(ground=T_GRASS, border=T_TREE, actors=common((px(7), px(10))) + [
        actor(41, px(4), px(5), [SC_ELDER]),                         # 5 村长
        actor(43, px(11), px(5), [SC_MERCHANT]),                     # 6 商人
        actor(44, px(4), px(15), [SC_TRAINER]),                      # 7 教头
        actor(45, px(11), px(15), [SC_STORY]),                       # 8 说书人
        actor(18, px(2), px(10), [0, 183, 2]),                       # 9 chest: 熏肉炒饭 x2
        actor(18, px(13), px(10), [1, 179, 2]),                      # 10 chest: 武器晶石 x2
        actor(5, px(7), px(18), [1, 1]),                             # 11 monster: 山贼 L1
        actor(13, px(7), px(1), [0, 0, 1], box=(24, 8)),             # 12 exit -> level 0, actor 0
        actor(4, px(7), px(10), [SC_INTRO, 20, 0], box=20),          # 13 trigger: intro while vars[20]==0
    ]),
}


def level_tiles(lv):
    ground, border = LEVELS[lv]['ground'], LEVELS[lv]['border']
    cells, phys = [], []
    for y in range(ROWS):
        for x in range(COLS):
            edge = x in (0, COLS - 1) or y in (0, ROWS - 1)
            t = border if edge else ground
            if not edge and (x == 7 or y == 10):
                t = T_PATH
            if not edge and lv == 1 and (x, y) in ((2, 3), (13, 3), (2, 17), (13, 17), (3, 3), (12, 17)):
                t = T_FLOWER
            cells.append(t)
            phys.append(-1 if edge else 0)
    return cells, phys


def seed(lv):
    kinds = {a['kind'] for a in LEVELS[lv]['actors']}
    return sum(1 << k for k in kinds if k < 64), sum(1 << (k - 64) for k in kinds if k >= 64)


def write_levels(sprites):
    recs = []
    for lv in sorted(LEVELS):
        cells, phys = level_tiles(lv)
        a, b = seed(lv)
        o = Out()
        o.i64(a), o.i64(b)
        o.u8(IMG_TILE), o.u8(IMG_TILE), o.u16(COLS), o.u16(ROWS), o.u8(16), o.u8(16)
        for v in cells:
            o.s16(v)
        for _ in cells:
            o.s16(-1)
        for v in phys:
            o.b += struct.pack('>b', v)
        recs.append(o.b)
    write('layer.dat', table(recs))

    o = Out()
    n = max(sprites) + 1
    o.u16(n)
    for k in range(n):
        if k in sprites:
            img, block = sprites[k]
            o.s16(2 + len(block)), o.u16(img)
            o.b += block
        else:
            o.s16(0)
    write('sprite.dat', o.b)

    recs = []
    for lv in sorted(LEVELS):
        o = Out()
        acts = LEVELS[lv]['actors']
        o.u16(len(acts))
        for ac in acts:
            o.s16(16 + 2 * len(ac['params']))
            o.u8(ac['kind']), o.u8(ac['action']), o.u8(ac['flags']), o.u8(0)
            o.s16(ac['x']), o.s16(ac['y'])
            for v in ac['box']:
                o.s16(v)
            for v in ac['params']:
                o.s16(v)
        recs.append(o.b)
    write('scene.dat', table(recs))


def table(recs):
    """u16 count + int running end offsets + records (layer.dat, scene.dat)."""
    o = Out()
    o.u16(len(recs))
    end = 0
    for r in recs:
        end += len(r)
        o.i32(end)
    for r in recs:
        o.b += r
    return o.b


# ---------------------------------------------------------------- scripts (script.dat)
# vars: 0 story stage (0 new, 1 mission taken, 2 bandits beaten; stays < 4, paid features stay
# locked), 3-5 affection (code), 9 side quest 0 state (0/1/2), 20 intro latch, 21 menu choice,
# 22 battle result, 23 random number, 24 yes/no and gate results, 25 medicine count, 26 nested
# choice, 30 side-quest index for event 35 (always 0), 33 current main quest.
V_STAGE, V_QUEST0, V_INTRO, V_CHOICE, V_BATTLE, V_RAND, V_FLAG, V_COUNT, V_SUB, V_SIDEIDX, V_MAIN = \
    0, 9, 20, 21, 22, 23, 24, 25, 26, 30, 33
NUM_VARS = 64


def E(op, *args):
    return [(op, list(args))]


def SET(v, value):
    return E(100, v, value)


def IF(v, value, *body):
    steps = sum(body, [])
    return E(101, v, value, len(steps)) + steps


def SAY(name, text, face=0):
    return E(2, S(name), S(text), face)


def MENU(v, *options):
    return E(40, v, *[S(o) for o in options])


def CHOICE(v, *branches):
    """Event 40 list; branches = (label, steps); a last '离开' entry is added (it cannot be picked)."""
    out = MENU(v, *[b[0] for b in branches] + ['离开'])
    for i, (_, steps) in enumerate(branches):
        out += IF(v, i, steps)
    return out


J = (px(7), px(9))           # 艺人's spot in level 0
SCRIPTS = {
    SC_INTRO: E(17) + E(3, S('金陵城，一个寒冷的清晨……')) + E(8, 0, 0) +
    SAY('张子龙', '这里就是金陵城了。先去找村长问问消息吧。') + E(18) + SET(V_INTRO, 1) + SET(V_MAIN, 0),

    # branches in descending stage order so a stage set inside one branch is not run at once
    SC_ELDER:
    IF(V_STAGE, 2,
       SAY('村长', '多谢少侠出手相助！村里的商人、教头和说书人都很有意思，去看看吧。') +
       CHOICE(V_CHOICE,
              ('休息一下', E(28) + SAY('村长', '好好休息，体力都恢复了。')),
              ('查看成就', E(48)),
              ('队伍调整', MENU(V_SUB, '请桂岚入队', '让桂岚离队', '算了') +
               IF(V_SUB, 0, E(23, 3) + SAY('桂岚', '我来助你一臂之力！'))
               + IF(V_SUB, 1, E(24, 3) + SAY('桂岚', '后会有期。'))),
              ('谈谈同伴', E(50, V_SUB, 0, 0, S('吴佩儿'), S('脱脱'), S('（选择同伴）')) +
               IF(V_SUB, 0, SAY('吴佩儿', '张大哥，我会一直跟着你的。', 1)) +
               IF(V_SUB, 1, SAY('脱脱', '哈哈，喝酒去！', 1))))) +
    IF(V_STAGE, 1,
       SAY('村长', '妖怪就在附近，少侠准备好了吗？') + E(22, V_CHOICE, S('现在就去迎战妖怪？')) +
       IF(V_CHOICE, 1,
          SAY('张子龙', '妖孽，看招！') + E(32, V_BATTLE, 1, 2, 2, 2) +
          IF(V_BATTLE, 1,
             E(35, 0, V_MAIN) + SET(V_MAIN, 2) + SET(V_STAGE, 2) +
             SAY('村长', '太好了！这位脱脱壮士也想与你同行。') + E(23, 2) +
             SAY('脱脱', '哈哈，以后就跟着你闯荡江湖了！')))) +
    IF(V_STAGE, 0,
       SAY('村长', '少侠来得正好，村外妖怪作乱，乡亲们苦不堪言。') + E(22, V_CHOICE, S('愿意帮助村子吗？')) +
       IF(V_CHOICE, 1,
          SAY('村长', '好！让吴佩儿随你同去，再带上这些东西。') + E(23, 1) +
          SAY('吴佩儿', '张大哥，请多指教！', 1) + E(27, 0, 4) + E(27, 1, 5) +
          E(25, 0, 181, 5) + E(25, 1, 19, 1) + E(25, 1, 24, 1) + E(25, 1, 93, 1) +
          E(25, 2, 153, 1) + E(25, 3, 179, 3) + E(25, 3, 180, 2) +
          SAY('村长', '妖怪藏在城里，准备好了再来找我。') + SET(V_STAGE, 1) + SET(V_MAIN, 1)) +
       IF(V_CHOICE, 0, SAY('村长', '唉，少侠若改变主意，再来找我。'))),

    SC_MERCHANT:
    SAY('商人', '客官，小店货真价实，要点什么？') +
    CHOICE(V_CHOICE,
           ('买卖物品', E(33, 0, 1)),
           ('掷骰子', E(41)),
           ('打听消息(100两)', E(29, V_FLAG, 1, 100) +
            IF(V_FLAG, 1, SAY('商人', '听说教头最近在找人切磋，赢了有赏。')) +
            IF(V_FLAG, 0, SAY('商人', '没钱可不行。'))),
           ('金疮药换晶石', E(49, V_COUNT, 181) + SET(V_SUB, 1) +
            IF(V_COUNT, -1, SET(V_SUB, 0) + SAY('商人', '你身上没有金疮药。')) +  # 49: -1 when none is held
            IF(V_SUB, 1, E(34, 181, 1) + E(25, 3, 180, 1) + SAY('商人', '成交，这块防具晶石归你了。')))),

    SC_TRAINER:
    IF(V_QUEST0, 2,
       SAY('教头', '你已通过考验，想练点什么？') +
       CHOICE(V_CHOICE,
              ('传授经验', E(26, 0, 100)),
              ('学习武功', E(27, 0, 12) + E(27, 0, 13) + SAY('教头', '铁骨功与毒刃术，已尽数传授于你。')),
              ('闭关修炼', E(51, 0, 5) + E(31, 1) + SAY('教头', '闭关结束，功力大进。')),
              ('查看属性', E(54)),
              ('装备检查', E(53, V_FLAG) + IF(V_FLAG, 1, SAY('教头', '你们两人装备齐全。')) +
               IF(V_FLAG, 0, SAY('教头', '装备还不齐全，去商人那里看看吧。'))))) +
    IF(V_QUEST0, 1,
       SAY('教头', '准备好了就来切磋吧！') + E(22, V_CHOICE, S('开始切磋？')) +
       IF(V_CHOICE, 1,
          E(32, V_BATTLE, 9, 2) +
          IF(V_BATTLE, 1, SET(V_SIDEIDX, 0) + E(35, 1, V_SIDEIDX) + SET(V_QUEST0, 2) +
             SAY('教头', '好身手！以后常来找我练功。')))) +
    IF(V_QUEST0, 0,
       SAY('教头', '年轻人，想变强就先过我这一关。') + SET(V_QUEST0, 1) +
       SAY('教头', '（任务“教头的考验”已记下，可在菜单的任务页查看）')),

    SC_STORY:
    SAY('说书人', '客官想听段什么？') +
    CHOICE(V_CHOICE,
           ('开篇序章', E(47, 0, S('很久很久以前，金陵城外妖魔横行。|一位少年侠客，踏上了漫漫江湖路……'))),
           ('操作指南', E(55, 0, S('方向键移动，5键对话或开启宝箱。|左软键打开系统菜单，右软键打开主菜单。|0键开关小地图，7键查看大地图。'))),
           ('江湖画卷', E(45, 0)),
           ('风云变色', E(17) + E(44, S('说书人'), S('话说那一日，天地变色……'), 0) +
            E(36, 0, S('风起云涌')) + E(6, 2, 0) + E(5, 3) + E(1, 15) + E(5, 5) + E(1, 20) +
            E(5, 0) + E(18) + E(3, S('……且听下回分解。')) + E(15)),
           ('大结局', E(22, V_FLAG, S('真的要听大结局吗？（将回到标题画面）')) +
            IF(V_FLAG, 1, E(20, S('从此张子龙仗剑江湖，行侠仗义……|全剧终')))),
           ('番外篇', E(22, V_FLAG, S('番外篇讲完也会回到标题画面，确定吗？')) +
            IF(V_FLAG, 1, E(21, S('番外：吴佩儿的故事……|未完待续'))))),

    SC_JUGGLER:
    SAY('艺人', '走过路过不要错过！看我变个戏法！') +
    CHOICE(V_CHOICE,
           ('移形换影', E(30, 5, 0, px(4), px(9), 7) + E(8, 1, 5) + E(16) + E(30, 5, 0, J[0], J[1], 7)),
           ('烟火表演', E(13, 7, 2, px(8), px(6)) + E(39, 7) + E(9, 7, 0) + E(13, 7, 2, px(6), px(6)) +
            E(46, 7, 2, 4) +
            E(14, 6) + E(1, 5) + E(13, 6, 1, px(10), px(6))),
           ('满天飞雪', E(5, 6) + E(1, 30) + E(5, 0)),
           ('随我走走', E(9, 5, 4) + E(11, 5, J[1] + 48, 4, 1) + E(12) + E(11, 5, J[1], 4, 0) + E(12) +
            E(9, 5, 0) + E(7, 5) + E(10) + E(10, 0, 0, 4) + E(1, 10) + E(7, 0) + E(10)),
           ('穿街走巷', E(42, 5, 0, px(4), px(12)) + E(43) + E(42, 5, 0, J[0], J[1]) + E(43)),
           ('鼓乐齐鸣', E(52, 3) + E(4, V_RAND) + E(37) + E(38, V_FLAG, 3) +
            IF(V_FLAG, 1, SAY('艺人', '多谢捧场！'))),
           ('回城', E(19, 1, 0, 0))),
}

# Argument counts per event (LevelScene.handleEvent); None = variable length checked elsewhere
ARGC = {1: 1, 2: 3, 3: 1, 4: 1, 5: 1, 6: 2, 7: 1, 9: 2, 11: 4, 12: 0, 13: 4, 14: 1, 15: 0, 16: 0,
        17: 0, 18: 0, 19: 3, 20: 1, 21: 1, 22: 2, 23: 1, 24: 1, 25: 3, 26: 2, 27: 2, 28: 0, 29: 3,
        30: 5, 31: 1, 33: 2, 34: 2, 35: 2, 36: 2, 37: 0, 38: 2, 39: 1, 41: 0, 42: 4, 43: 0, 44: 3,
        45: 1, 47: 2, 48: 0, 49: 2, 51: 2, 52: 1, 53: 1, 54: 0, 55: 2, 100: 2, 101: 3}


def write_scripts():
    o = Out()
    o.u16(NUM_VARS)
    n = max(SCRIPTS) + 1
    o.u16(n)
    for sid in range(n):
        steps = SCRIPTS[sid]
        o.u16(len(steps))
        for op, args in steps:
            if op in ARGC:
                assert len(args) == ARGC[op], (sid, op, args)
            o.u8(op), o.u8(len(args))
            for v in args:
                o.s16(v)
    write('script.dat', o.b)


def write_strings():
    o = Out()
    o.s16(len(STRINGS))
    for s in STRINGS:
        o.utf(s)
    write('string.dat', o.b)


# ---------------------------------------------------------------- placeholder pictures
def write_pictures():
    # start-up (GameScreen)
    plain('gameLogo.png', 120, 60, 0x203060)
    plain('bg.png', 160, 160, 0x101830)
    for i, col in enumerate((0xC03030, 0x30A040, 0x3050C0, 0xC0A030, 0xA040C0, 0x30A0A0)):
        plain('logo%d.png' % i, 40, 40, col)
    plain('logo51.png', 40, 20, 0x808080)
    plain('logo52.png', 40, 20, 0x606060)
    plain('last.png', 176, 208, 0x000000)
    # intro and event 47 (/1 title strip, /2 figure, /3 side image, /5 /6)
    plain('1.png', 176, 60, 0x6090D0)
    plain('2.png', 48, 72, MATE_COLORS[0])
    plain('3.png', 60, 80, 0x405060)
    plain('5.png', 40, 40, 0x603020)
    plain('6.png', 40, 40, 0x206030)
    plain('quan.png', 64, 64, WHITE)
    # title screen (MenuScreen.runMainMenu)
    plain('di.png', 176, 208, 0x182848)
    plain('nan.png', 48, 96, MATE_COLORS[0])
    plain('nv.png', 48, 96, MATE_COLORS[1])
    plain('zhuti.png', 140, 36, 0xFFD060)
    plain('futi.png', 100, 12, WHITE)
    # field, quests, tutorials, picture reveal
    plain('i_99.png', 16, 16, 0x305030)
    plain('i_55.png', 24, 24, 0x806020)
    for n in (0, 1):
        plain('jiaoxue_%d.png' % n, 120, 60, 0x203040)
    plain('x_0.png', 100, 80, 0x80B0E0)
    # battle
    for sid in STAGE_IDS:
        plain('zhandou%d.png' % sid, 176, 208, [0x5070A0, 0x80A0D0][sid])
    plain('guai.png', 24, 24, 0x602020)
    plain('k_win.png', 24, 24, 0x206020)
    plain('k_lose.png', 24, 24, 0x402020)
    # screens only reachable with an enabled SMS handler (kept so every loaded path exists)
    plain('jb.png', 176, 208, 0x302010)
    plain('liantong_logo.png', 80, 40, 0xC02020)
    plain('logo_tianji.png', 80, 40, 0x2040C0)


def main():
    os.makedirs(OUT, exist_ok=True)
    write_items()
    write_missions()
    write_monster()
    write_mates()
    write_skills()
    write_sounds()
    write_anims()
    write_tiles()
    sprites = field_sheets()
    write_levels(sprites)
    write_scripts()          # adds the dialogue strings
    write_strings()
    write_pictures()


if __name__ == '__main__':
    main()
