package unnamed;

public final class Monster extends Fighter {

    public boolean active;
    private boolean dead;
    public int attackPower;
    public static short baseHp;
    public static short baseAttack;
    public static short baseDefense;
    public static short baseSpeed;
    public static short hpVariation;
    public static short attackVariation;
    public static short defenseVariation;
    public static short speedVariation;
    public static short dodgeVariation;

    /**
     * The kind argument is stored as attack and level as dodge. The active and dead arguments are
     * ignored, and both fields are always false.
     */
    public Monster(boolean active, short level, boolean dead, short kind) {
        attackPower = 0;
        this.attack = kind;
        this.active = false;
        this.dodge = level;
        this.speed = baseSpeed;
        this.dead = false;
        // Defense, maxHp and attackPower are derived from the fields set above, so those must be set
        // first. hp is filled in last from maxHp.
        defense = GameData.computeDefense(this, this.dead);
        maxHp = GameData.computeMaxHp(this, this.dead);
        attackPower = GameData.computeAttackPower(this, this.dead);
        this.hp = maxHp;
    }

    /**
     * The variation values appended here are static, so every monster shows the same ones.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
	sb.append(super.toString());
        sb.append("Monster{");
        sb.append("\u751f\u547d\u7a81\u53d8=").append(hpVariation);
        sb.append("\u653b\u51fb\u7a81\u53d8=").append(attackVariation);
        sb.append('}');
        return sb.toString();
    }

    public final int attack(Fighter defender, Skill action) {
        return GameData.computeDamage(defender, action);
    }
}
