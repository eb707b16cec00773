/*
 * Builds skill records from parallel static tables that loadSkills reads from "/skill.dat".
 * loadSkills must run before any Skill is constructed, because the constructor reads NAMES.length
 * and indexes every table by skill id. The constructor copies each table's entry for one id. It
 * then derives battle fields from the first element and the tails of the effect, animation and
 * target rows, and builds a '|'-separated info string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 
 * 技能
 * 
 */
public final class Skill {
	public int skillId;
	public String name;
	public String info;
	public short level;
	public short energyCost;
	public short baseDamage;
	public short range;
	public short cooldown;
	public short duration;
	public short hitRate;
	public short critRate;
	public short minLevel;
	public short maxLevel;
	public short[] effectIds;
	public short speed;
	public short power;
	public short[] animIds;
	public short bonus;
	public short[] targetIds;
	public short shield;
	public short healAmount;
	public short costMp;
	public short extra;
	public short kind;
	public short effectId;
	public short animId;
	public short[] hitFrames;
	public short[] shakeFrames;
	public short[] statusTurns;
	public short targetCount;
	public short targetType;
	public short allyTarget;
	public short healPercent;
	public int flashColor;
	private String description;
	private static String[] NAMES;
	private static String[] DESCRIPTIONS;
	private static short[] kinds;
	private static short[] levels;
	private static short[] energyCosts;
	private static short[] baseDamages;
	private static short[] ranges;
	private static short[] cooldowns;
	private static short[] durations;
	private static short[] hitRates;
	private static short[] critRates;
	private static String[] extraNames;
	private static short[] minLevels;
	private static short[] maxLevels;
	private static short[][] effectIdTable;
	private static short[] speeds;
	private static short[] powers;
	private static short[][] animIdTable;
	private static short[] unusedValues;
	private static short[] healAmounts;
	private static short[] costMps;
	private static short[] bonuses;
	private static short[][] targetIdTable;
	private static short[] shields;
	public static short[] EXTRA;

	/**
	 * 判断是否被动技能。
	 * 
	 * @return true 是；false 不是。
	 */
	public static boolean isPassive(Skill skill) {
		// Only kind 1 counts as passive; any other kind value returns false.
		if (skill.kind == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 根据技能id返回技能对象。
	 * 
	 * @param skillId
	 *            技能id。
	 * @param unused
	 *            未使用。
	 */
	public Skill(int skillId, int unused) {
		// For an id outside the NAMES range, showError keeps the error screen up until its exit
		// key is pressed. The constructor then returns with every field at its default, so name,
		// info and the arrays stay null.
		if ((skillId < 0) || (skillId >= Skill.NAMES.length)) {
			XTools.showError("skill not found. id = " + skillId,
					new IllegalArgumentException());
			return;
		}

		this.skillId = skillId;

		//区分主动和被动
		this.kind = Skill.kinds[skillId];
		this.name = Skill.NAMES[skillId];
		this.level = levels[skillId];
		this.description = Skill.DESCRIPTIONS[skillId];
		this.energyCost = Skill.energyCosts[skillId];
		this.baseDamage = baseDamages[skillId];
		this.range = ranges[skillId];
		this.cooldown = cooldowns[skillId];
		this.duration = durations[skillId];
		this.hitRate = hitRates[skillId];
		this.critRate = critRates[skillId];
		this.minLevel = minLevels[skillId];
		this.maxLevel = maxLevels[skillId];
		this.effectIds = effectIdTable[skillId];
		this.speed = speeds[skillId];
		this.power = powers[skillId];
		this.animIds = animIdTable[skillId];
		this.healAmount = healAmounts[skillId];
		this.costMp = costMps[skillId];
		this.bonus = bonuses[skillId];
		this.targetIds = targetIdTable[skillId];
		this.shield = shields[skillId];
		this.extra = EXTRA[skillId];
		// Battle fields: effectIds[0] is the effect (-1 melee, 0 heal/buff on allies), animIds[0]
		// the attacker's action and the rest of animIds its hit frames (-1 = sliding effect),
		// targetIds[0] the number of targets minus 1 and the rest of targetIds the turns of status
		// slots 0 to 9. The screen shakes on the hit frames and a crit flashes white.
		this.effectId = effectIds[0];
		this.animId = animIds[0];
		// With animIds {5, 2, 4}, animId is 5 and hitFrames is {2, 4}.
		this.hitFrames = tail(animIds, 1);
		// shakeFrames is the same array object as hitFrames, so a write to one shows in the other.
		this.shakeFrames = hitFrames;
		this.targetType = targetIds[0];
		// A targetType of 0 gives one target, and 2 gives three.
		this.targetCount = (short) (targetType + 1);
		// The tail is padded to at least 10 entries. For targetIds {1, 3}, targetCount is 2 and
		// statusTurns is {3, 0, 0, 0, 0, 0, 0, 0, 0, 0}.
		this.statusTurns = tail(targetIds, 10);
		// Set to 1 only when the effect id is exactly 0.
		this.allyTarget = (short) (effectId == 0 ? 1 : 0);
		this.healPercent = bonus;
		this.flashColor = 1;

		//构建技能信息
		StringBuffer sb = new StringBuffer();

		if (kind == 0) {
			sb.append("主动技能");
			sb.append("|");
		} else {
			sb.append("被动技能");
			sb.append("|");
		}

		sb.append("等级：");
		sb.append(this.level);
		sb.append("|");

		// Skills listed in Constants.rageSkillIds show a fixed rage cost of 100 instead of their
		// energyCost.
		if (XTools.contains(skillId, Constants.rageSkillIds)) {
			sb.append("需要怒气100");
		} else {
			sb.append("需要真气");
			sb.append(energyCost);
		}

		sb.append("|");
		sb.append(description);

		// The '|' separators are the line breaks that XTools.splitText and wrapText split on when
		// this text is shown.
		info = sb.toString();
	}

	/**
	 * 返回表行第 1 项之后的副本，长度至少为 size，不足补 0。
	 */
	private static short[] tail(short[] row, int size) {
		// The result has at least size entries, and slots past the copied ones stay 0. For row {7,
		// 1, 2} and size 10, rest is {1, 2, 0, 0, 0, 0, 0, 0, 0, 0}; for size 1, rest is {1, 2}.
		short[] rest = new short[Math.max(size, row.length - 1)];
		System.arraycopy(row, 1, rest, 0, row.length - 1);
		return rest;
	}

	/**
	 * 加载所有技能数据。
	 * 
	 * @throws IOException
	 *             输入输出异常。
	 */
	public static void loadSkills() throws IOException {
		// Tables are read in a fixed order with no per-table markers, so this order must match the
		// file layout exactly.
		DataInputStream dis = XTools.openResource("/skill.dat");

		Skill.NAMES = TextUtil.readStringArray(dis);
		Skill.DESCRIPTIONS = TextUtil.readStringArray(dis);
		Skill.kinds = TextUtil.readShortArray2(dis);
		Skill.levels = TextUtil.readShortArray2(dis);
		Skill.energyCosts = TextUtil.readShortArray2(dis);
		Skill.baseDamages = TextUtil.readShortArray2(dis);
		Skill.ranges = TextUtil.readShortArray2(dis);
		Skill.cooldowns = TextUtil.readShortArray2(dis);
		Skill.durations = TextUtil.readShortArray2(dis);
		Skill.hitRates = TextUtil.readShortArray2(dis);
		Skill.critRates = TextUtil.readShortArray2(dis);
		// extraNames sits between two short tables in the file and must be read here to keep the
		// later reads aligned.
		Skill.extraNames = TextUtil.readStringArray(dis);
		Skill.minLevels = TextUtil.readShortArray2(dis);
		Skill.maxLevels = TextUtil.readShortArray2(dis);
		Skill.effectIdTable = TextUtil.readShortMatrix(dis);
		Skill.speeds = TextUtil.readShortArray2(dis);
		Skill.powers = TextUtil.readShortArray2(dis);
		Skill.animIdTable = TextUtil.readShortMatrix(dis);
		// This table is read only to advance the stream past its data, so that healAmounts and the
		// tables after it start at the right offset.
		Skill.unusedValues = TextUtil.readShortArray2(dis);
		Skill.healAmounts = TextUtil.readShortArray2(dis);
		Skill.costMps = TextUtil.readShortArray2(dis);
		Skill.bonuses = TextUtil.readShortArray2(dis);
		Skill.targetIdTable = TextUtil.readShortMatrix(dis);
		Skill.shields = TextUtil.readShortArray2(dis);
		Skill.EXTRA = TextUtil.readShortArray2(dis);

		dis.close();
	}
}
