package unnamed;

/**
 * 
 * 游戏单元
 * 
 */
public abstract class Fighter {
	/**
	 * 名字
	 */
	public String name;

	/**
	 * 当前生命
	 */
	public int hp;

	/**
	 * 最大生命
	 */
	public int maxHp;

	/**
	 * 当前蓝
	 */
	public short mp;

	/**
	 * 最大蓝
	 */
	public short maxMp;

	/**
	 * 攻击
	 */
	public short attack;

	/**
	 * 防御
	 */
	public short defense;

	/**
	 * 速度
	 */
	public short speed;

	/**
	 * 闪避率
	 */
	public short dodge;

	/**
	 * 等级
	 */
	public short turnGauge = 10;

	/**
	 * 技能表
	 */
	public int[][] statusTable = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0 }, { 30, 0 }, { 20, 0 }, { 0 }, { 0, 0 } };

	/**
	 * 对指定对象进行攻击
	 * 
	 * @param target
	 *            目标对象
	 * @param skill
	 *            技能
	 */
	public abstract int attack(Fighter target, Skill skill);

	/**
	 * 该单元是否已死亡
	 */
	public final boolean isDead() {
		// A unit is dead at zero or negative hp.
		if (hp > 0) {
			return false;
		}
		return true;
	}

	/**
	 * 对自身造成伤害；
	 * 
	 * @return HP的变化量（损失时为负数）。
	 */
	public final int takeDamage(int damage) {
		// An hp already above maxHp is clamped down too, so the result can be negative even for
		// zero damage.
		int lastHp = hp;
		//计算
		damage = hp - damage;
		//赋值
		hp = XTools.clamp(damage, 0, maxHp);

		// The result is the change in hp, so hp 50 taking 80 damage drops to 0 and returns -50;
		// negative damage heals up to maxHp.
		return hp - lastHp;
	}

	/**
	 * 对自身造成回复；
	 * 
	 * @return 回复的HP。
	 */
	public final int heal(int amount) {
		int lastHp = hp;
		// A negative amount lowers hp, but never below 0.
		amount += hp;
		// The result is clamped, so healing never goes past maxHp, and the returned amount is only
		// what was actually gained.
		hp = XTools.clamp(amount, 0, maxHp);

		// This is negative when the amount is negative or when hp started above maxHp, so callers
		// cannot assume a gain.
		return hp - lastHp;
	}
}
