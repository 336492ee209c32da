/*
 * Builds and checks the rules of a house-and-attribute logic puzzle. GenerateGameRules first takes
 * every true pairwise fact from a random solution table (GetAllRules). It then drops random rules,
 * loading the rest into a scratch RiddleCore through SetGameRules and running Solve; a rule is
 * kept only when dropping it alone leaves the puzzle unsolved. SetGameRules turns each five-byte
 * rule into a display condition in condArray and a solver condition in cond_set, and must run
 * before Solve or IsPossible. IsPossible checks a player's partial grid against the loaded rules.
 * The static level field is overwritten by every constructor call, so all instances share it.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

class RiddleCore
{
    /**
     * Gets the generation progress as a fraction; returning false cancels generation, and
     * GenerateGameRules then returns null.
     */
    public interface ProgressCallback
    {
        boolean onProgress(float value);
    }

    private static class NotRandom {
        public NotRandom() {}
        public int nextInt(int n) {return n / 3;}
        public boolean nextBoolean() {return false;}
    }

    /**
     * Output of generation: used_attrs maps each solution-table column to a global attribute
     * index, with column 0 always attribute 0, the house number; used_vals marks which value
     * indices each column uses.
     */
    static class GameRules {
        public byte[][] rules;
        public FixedBitSet[] used_vals;
        public Byte[] used_attrs;
    }

    enum DifficultyLevel {Easy, Medium, Hard}

    public static DifficultyLevel level;

    // Rule format: {attr, value, relation (0 - conclusion, 1 - next house, 2 - near house), attr, value}
    private static final byte[][] default_rules = {{1, 5, 0, 2, 5}, {1, 4, 0, 5, 3}, {1, 1, 0, 3, 4}, {2, 2, 1, 2, 1},
            {2, 2, 0, 3, 2}, {4, 4, 0, 5, 1}, {2, 3, 0, 4, 3}, {0, 3, 0, 3, 3}, {1, 3, 0, 0, 1}, {4, 1, 2, 5, 2},
            {5, 5, 2, 4, 3}, {4, 2, 0, 3, 1}, {1, 2, 0, 4, 5}, {1, 3, 2, 2, 4}, {4, 1, 2, 3, 5}};

    private final byte attrs_count;
    private final byte house_count;
    /**
     * Display form of each loaded rule, index-aligned with the array passed to SetGameRules; null
     * until SetGameRules runs.
     */
    private ConditionBase[] condArray;
    /**
     * Solver form of the loaded rules; IsPossible reports rule positions as indices into this set.
     */
    private final CRulesSet cond_set;
    private FixedBitSet[] used_vals;
    public Byte[] used_attrs;
    /**
     * Inverse of used_attrs: global attribute index to column position, sized to every attribute
     * kind in ValGenerator.enums, with null for kinds not in play.
     */
    public Byte[] reverse_used_attrs;

    /**
     * Bit 0 stays clear because 0 is the undefined value; the set is sized values_count + 1 so
     * index values_count fits, e.g. 5 values set bits 1 to 5.
     */
    public static FixedBitSet[] GetDefaultUsedVals(byte attrs_count, byte values_count) {
        FixedBitSet[] used_vals = new FixedBitSet[attrs_count];
        for (byte attr = 0; attr < attrs_count; attr++) {
            used_vals[attr] = new FixedBitSet(values_count + 1);
            for (byte i = 1; i <= values_count; i++) used_vals[attr].set(i);
        }
        return used_vals;
    }

    /**
     * used_attrs entries must be distinct indices below ValGenerator.enums.length, or building the
     * inverse map overwrites or overflows.
     */
    public RiddleCore(byte attrs_count, byte house_count, DifficultyLevel level, FixedBitSet[] used_vals, Byte[] used_attrs)
    {
        this.attrs_count = attrs_count;
        this.house_count = house_count;
        RiddleCore.level = level;
        cond_set = new CRulesSet(house_count);
        this.used_vals = used_vals;
        this.used_attrs = used_attrs;
        reverse_used_attrs = new Byte[ValGenerator.enums.length];
        for (byte i = 0; i < used_attrs.length; i++) {
            reverse_used_attrs[used_attrs[i]] = i;
        }
    }

    public int GetConditionQty() {
        return condArray != null ? condArray.length : 0;
    }

    /**
     * Returns null for an index past the end or before SetGameRules has run.
     */
    public ConditionBase GetCondition(int index) {
        return condArray != null && index < condArray.length ? condArray[index] : null;
    }

    //------------------------ PREPARE GAME RULES ----------------------

    public <T extends Valuable, S extends Valuable>  boolean AddConclusion(T left, S right) {
        // Two values of one attribute cannot share a house, so the rule is rejected; otherwise one
        // condition with both values in their columns and all other columns empty means they sit
        // in the same house.
        if (left.AttrIdx() == right.AttrIdx()) return false;
        Valuable[] conditions = new Valuable[attrs_count];
        conditions[reverse_used_attrs[left.AttrIdx()]] = left;
        conditions[reverse_used_attrs[right.AttrIdx()]] = right;
        return cond_set.AddCondition(new CSimpleCondition(conditions, used_vals, used_attrs));
    }

    public <T extends Valuable, S extends Valuable>  boolean AddNextHouse(T left, S right) {
        // Column 0 is needed for the house position, so house-number values are refused. The
        // result is an OR over neighbour pairs: left in house h and right in house h + 1, giving 4
        // alternatives for 5 houses.
        if (left.AttrIdx() == 0 || right.AttrIdx() == 0) return false;
        ArrayList<CConditionBase> or_conds = new ArrayList<CConditionBase>(house_count - 1);
        for (byte h = 1; h < house_count; h++) {
            Valuable[] l_conds = new Valuable[attrs_count];
            Valuable[] r_conds = new Valuable[attrs_count];
            // HouseIdx constant h stands for house h, so HouseIdx needs at least house_count + 1
            // constants counting index 0.
            l_conds[reverse_used_attrs[0]] = HouseIdx.values()[h];
            l_conds[reverse_used_attrs[left.AttrIdx()]] = left;
            r_conds[reverse_used_attrs[0]] = HouseIdx.values()[h + 1];
            r_conds[reverse_used_attrs[right.AttrIdx()]] = right;
            CSimpleCondition l_cond = new CSimpleCondition(l_conds, used_vals, used_attrs);
            CSimpleCondition r_cond = new CSimpleCondition(r_conds, used_vals, used_attrs);
            or_conds.add(new CAndCondition(l_cond, r_cond));
        }
        return cond_set.AddCondition(new COrCondition(or_conds));
    }

    public <T extends Valuable, S extends Valuable>  boolean AddNearHouse(T left, S right) {
        // Like AddNextHouse, but each neighbour pair adds both orders, giving 2 * (house_count -
        // 1) alternatives, e.g. 8 for 5 houses.
        if (left.AttrIdx() == 0 || right.AttrIdx() == 0) return false;
        ArrayList<CConditionBase> or_conds = new ArrayList<CConditionBase>(house_count - 1);
        for (byte h = 1; h < house_count; h++) {
            Valuable[] l_conds = new Valuable[attrs_count];
            Valuable[] r_conds = new Valuable[attrs_count];

            l_conds[reverse_used_attrs[0]] = ValGenerator.Generate((byte)0, h);
            l_conds[reverse_used_attrs[left.AttrIdx()]] = left;
            r_conds[reverse_used_attrs[0]] = ValGenerator.Generate((byte)0, (byte)(h + 1));
            r_conds[reverse_used_attrs[right.AttrIdx()]] = right;
            or_conds.add(new CAndCondition(new CSimpleCondition(l_conds, used_vals, used_attrs),
                                           new CSimpleCondition(r_conds, used_vals, used_attrs)));

            // Mirrored placement: the right value goes in house h and the left value in house h +
            // 1.
            r_conds[reverse_used_attrs[0]] = ValGenerator.Generate((byte)0, h);
            l_conds[reverse_used_attrs[0]] = ValGenerator.Generate((byte)0, (byte)(h + 1));
            or_conds.add(new CAndCondition(new CSimpleCondition(l_conds, used_vals, used_attrs),
                                           new CSimpleCondition(r_conds, used_vals, used_attrs)));
        }
        return cond_set.AddCondition(new COrCondition(or_conds));
    }

    /**
     * Row v of the random table is house v + 1. Each other column holds a random attribute kind,
     * with values drawn without repeats. Emitted: a same-house rule for each column pair in each
     * row, plus, for each adjacent row pair and each pair of non-house columns, one next-house and
     * one near-house rule. For 6 attributes and 5 values: 5*15 + 4*25 + 4*25 = 275 rules.
     */
    private static GameRules GetAllRules(byte attrs_count, byte values_count)
    {
        final Random rand = new Random();
        int rule_idx = 0;
        byte[][] attrArray = new byte[values_count][attrs_count];
        ArrayList<Byte> vals = new ArrayList<Byte>();
        GameRules g_rules = new RiddleCore.GameRules();
        g_rules.used_vals = new FixedBitSet[attrs_count];
        g_rules.used_attrs = new Byte[attrs_count];
        // Выбираем, какие переменные и значения будут использоваться
        for (byte i = 1; i < ValGenerator.enums.length; i++) vals.add(i);
        g_rules.used_attrs[0] = 0;
        // Picks attrs_count - 1 distinct kinds from 1 to enums.length - 1, so
        // ValGenerator.enums.length must be at least attrs_count.
        for (byte i = 1; i < attrs_count; i++) g_rules.used_attrs[i] = vals.remove(rand.nextInt(vals.size()));
        for (byte attr = 0; attr < attrs_count; attr++) {
            byte vals_count = (byte) ValGenerator.enums[g_rules.used_attrs[attr]].getEnumConstants().length;
            g_rules.used_vals[attr] = new FixedBitSet(vals_count);
            // Сбрасываем пул значений без повторений
            if (attr > 0) {
                vals.clear();
                // 0 - это undef значение не используем
                for (byte i = 1; i < vals_count; i++) vals.add(i);
            }
            for (byte val_idx = 1; val_idx <= values_count; val_idx++) {
                // Column 0 gets the house number itself; other columns draw values from 1 to count
                // - 1 without repeats, so each enum needs more than values_count constants.
                attrArray[val_idx - 1][attr] = attr == 0 ? (byte)val_idx : vals.remove(rand.nextInt(vals.size()));
                g_rules.used_vals[attr].set(attrArray[val_idx - 1][attr]);
            }
        }
        // Теперь из сгенерированнной таблицы перебираем все возможные комбинации правил
        ArrayList<byte[]> new_rules = new ArrayList<byte[]>();
        for (byte[] attrRow : attrArray) {
            for (byte attr = 0; attr < attrs_count - 1; attr++) {
                for (byte a = (byte)(attr + 1); a < attrs_count; a++) {
                    new_rules.add(new byte[]{g_rules.used_attrs[attr], attrRow[attr], 0,
                                             g_rules.used_attrs[a], attrRow[a]});
                }
            }
        }
        for (byte v = 0; v < values_count - 1; v++) {
            for (byte attr = 1; attr < attrs_count; attr++) {
                for (byte a = 1; a < attrs_count; a++) {
                    new_rules.add(new byte[]{g_rules.used_attrs[attr], attrArray[v][attr], 1,
                                             g_rules.used_attrs[a], attrArray[v + 1][a]});
                }
            }
        }
        for (byte v = 0; v < values_count - 1; v++) {
            for (byte attr = 1; attr < attrs_count; attr++) {
                for (byte a = 1; a < attrs_count; a++) {
                    // A random side order keeps near rules from always naming the left house
                    // first; AddNearHouse accepts either order with the same meaning.
                    boolean isLeft = rand.nextBoolean();
                    new_rules.add(new byte[]{g_rules.used_attrs[isLeft ? attr : a], isLeft ? attrArray[v][attr] : attrArray[v + 1][a], 2,
                                             g_rules.used_attrs[isLeft ? a : attr], isLeft ? attrArray[v + 1][a] : attrArray[v][attr]});
                }
            }
        }
        g_rules.rules = new byte[new_rules.size()][];
        for (byte[] rule: new_rules) {
            g_rules.rules[rule_idx++] = rule;
        }
        return g_rules;
    }

    /**
     * Easy starts from all true rules and removes them in large batches. Medium and Hard first run
     * the next easier level, with its progress scaled into the first quarter, then remove its
     * survivors one at a time. So Hard prunes a Medium set, which prunes an Easy one.
     */
    public static GameRules GenerateGameRules(byte attrs_count, byte values_count, DifficultyLevel level, final ProgressCallback progr)
    {
        final Random rand = new Random();

        GameRules g_rules = null;
        int rem_idx = 0;
        int batch_size = 1;
        float progr_scale = 0.f;

        if (level == DifficultyLevel.Easy) {
            g_rules = GetAllRules(attrs_count, values_count);
            // The first Easy batch leaves about 30 rules: of 275 rules, 245 are removed at once.
            batch_size = g_rules.rules.length - 30;
        } else {
            DifficultyLevel recur_level = DifficultyLevel.Easy;
            if (level == DifficultyLevel.Hard) recur_level = DifficultyLevel.Medium;
            g_rules = GenerateGameRules(attrs_count, values_count, recur_level,
                progr != null ? new ProgressCallback(){
                    public boolean onProgress(float value){return progr.onProgress(value * 0.25f);}} : null);
            if (g_rules == null) return null;
            batch_size = 1;
            progr_scale = 0.25f;
        }
        // values_count serves as the house count because each table row is one house; this scratch
        // core is reloaded for every trial.
        RiddleCore tmp_game_core = new RiddleCore(attrs_count, values_count, level, g_rules.used_vals, g_rules.used_attrs);

        //----------------- Ищем пределы

        ArrayList<byte[]> upper_rules = new ArrayList<byte[]>();
        // bottom_rules are still candidates for removal; upper_rules have proved necessary and
        // join every later trial.
        ArrayList<byte[]> bottom_rules = new ArrayList<byte[]>(Arrays.asList(g_rules.rules));
        g_rules.rules = null;
        boolean solvable = true;
        ArrayList<byte[]> tmp_rules = new ArrayList<byte[]>(batch_size);
        float total_rules = bottom_rules.size();
        // Each pass takes a random batch out and tests whether the remaining candidates plus the
        // kept rules still solve the puzzle. If so, the batch is gone for good. If not, a lone
        // rule is kept, while a larger batch goes back with the batch size halved.
        while (solvable && bottom_rules.size() > 0) {

            // Progress is the fraction of candidates used up, mapped into [progr_scale, 1]: with
            // scale 0.25 and half used up, 0.5 * 0.75 + 0.25 = 0.625.
            if (progr != null && !progr.onProgress((1.f - bottom_rules.size() / total_rules) * (1.f - progr_scale) + progr_scale)) return null;

            // Tries to leave 16 candidates behind; with 20 left and a batch of 25 this gives 4,
            // and with 17 or fewer left it goes to zero or below and is clamped to 1.
            if (batch_size >= bottom_rules.size()) batch_size = bottom_rules.size() - 16;
            if (batch_size <= 0) batch_size = 1;

            tmp_rules.clear();
            for (int i = 0; i < batch_size; i++) {
                tmp_rules.add(bottom_rules.remove(rand.nextInt(bottom_rules.size())));
            }

            byte[][] use_rules = new byte[bottom_rules.size() + upper_rules.size()][];
            rem_idx = 0;
            for (byte[] rule: bottom_rules) {
                use_rules[rem_idx++] = rule;
            }
            for (byte[] rule: upper_rules) {
                use_rules[rem_idx++] = rule;
            }
            solvable = tmp_game_core.SetGameRules(use_rules);
            if (solvable) {
                CRulesSet new_rule = tmp_game_core.Solve();
                solvable = new_rule != null;
                if (solvable && !new_rule.IsSolved()) {
                    if (tmp_rules.size() == 1) {
                        upper_rules.add(tmp_rules.get(0));
                    } else {
                        bottom_rules.addAll(tmp_rules);
                        batch_size /= 2;
                    }
                }
            }
        }
        // Only the kept rules remain; every dropped batch was removed while the puzzle stayed
        // solved.
        if (solvable) {
            g_rules.rules = new byte[upper_rules.size()][];
            rem_idx = 0;
            for (byte[] rule: upper_rules) {
                g_rules.rules[rem_idx++] = rule;
            }
        } else if (attrs_count == 6 && values_count == 5) {
            // Если почему-то не удалось найти нормальные правила, то будет использован набор по умолчанию
            g_rules.rules = default_rules;
            // The default rules name attributes directly, so used_attrs is the identity and values
            // 1 to 5 are marked for each attribute.
            g_rules.used_vals = GetDefaultUsedVals(attrs_count, values_count);
            g_rules.used_attrs = new Byte[attrs_count];
            for (byte i = 0; i < attrs_count; i++) g_rules.used_attrs[i] = i;
        } else g_rules = null;
        return g_rules;
    }

    /**
     * Clears earlier rules and loads each one as a display and a solver condition. Loading stops
     * at the first rule the solver set rejects and returns false, leaving later condArray slots
     * null. A relation byte outside 0 to 2 leaves its slot null and the result unchanged.
     */
    public boolean SetGameRules(byte[][] rules) {
        condArray = new ConditionBase[rules.length];
        cond_set.clear();
        boolean rlt = true;
        for (int idx = 0; rlt && idx < rules.length; idx++) {
            byte[] rule = rules[idx];
            CondAttrValue val_cond = new CondAttrValue(ValGenerator.Generate(rule[0], rule[1]));
            CondAttrValue rel_cond = new CondAttrValue(ValGenerator.Generate(rule[3], rule[4]));
            switch (rule[2]) {
                case 0: {
                    condArray[idx] = new CondConclusion(val_cond, rel_cond);
                    rlt = AddConclusion(val_cond.GetValue(), rel_cond.GetValue());
                    break;
                }
                case 1: {
                    condArray[idx] = new CondNextTo(val_cond, rel_cond);
                    rlt = AddNextHouse(val_cond.GetValue(), rel_cond.GetValue());
                    break;
                }
                case 2: {
                    condArray[idx] = new CondNear(val_cond, rel_cond);
                    rlt = AddNearHouse(val_cond.GetValue(), rel_cond.GetValue());
                    break;
                }
            }
        }
        return rlt;
    }

    /**
     * GenerateGameRules treats a null result as a contradiction, and IsSolved on a non-null result
     * as rules that settle the answer.
     */
    public CRulesSet Solve() {
        return cond_set.Simplify();
    }

    /**
     * values is indexed [house][column]. out_dup_values gets both cells of each repeated value in
     * a column, out_removed the rules that contradict the grid, and out_redundancy the rules that
     * leave the simplified grid unchanged. out_idx_counter[0] counts duplicates plus contradicting
     * rules. The result is true only for the right shape, no duplicates and no contradicted rule.
     */
    public boolean IsPossible(Valuable[][] values, AbstractSet<Byte> out_removed, AbstractSet<Byte> out_redundancy, ArrayList<ItemDescr> out_dup_values, int[] out_idx_counter) {

        out_removed.clear();
        out_redundancy.clear();
        out_dup_values.clear();

        out_idx_counter[0] = 0;

        CRulesSet tmp_cond = new CRulesSet(house_count);
        boolean status = values.length == house_count;
        for (byte h_idx = 0; status && h_idx < house_count; h_idx++) {
            status = values[h_idx].length == attrs_count;
            // Возможно блок vals !!НЕ!! пустой
            boolean is_empty_house = true;
            for (byte attr_idx = 0; status && attr_idx < attrs_count; attr_idx++) {
                // A value of 0 is an empty cell; a house with every cell empty adds no condition.
                if (values[h_idx][attr_idx].GetValue() != 0) is_empty_house = false;
            }
            if (!is_empty_house) {
                status = status && tmp_cond.AddCondition(new CSimpleCondition(values[h_idx], used_vals, used_attrs));
            }
        }

        // Each nonzero value is mapped to the first house holding it, and every repeat records
        // both cells; three equal values give four entries and add 2 to the counter.
        for (byte attr_idx = 0; status && attr_idx < attrs_count; attr_idx++) {
            HashMap<Byte, Byte> attr_vals = new HashMap<Byte, Byte>();
            for (byte h_idx = 0; h_idx < house_count; h_idx++) {
                if (values[h_idx][attr_idx].GetValue() != 0) {
                    Byte dup_pos = attr_vals.get(values[h_idx][attr_idx].GetValue());
                    if (dup_pos != null) {
                        out_dup_values.add(new ItemDescr(h_idx, attr_idx));
                        out_dup_values.add(new ItemDescr(dup_pos, attr_idx));
                        out_idx_counter[0]++;
                    }
                    else attr_vals.put(values[h_idx][attr_idx].GetValue(), h_idx);
                }
            }
        }

        status = status && out_dup_values.size() == 0;
        // Rules are tested one at a time: each is appended to the grid conditions, simplified,
        // then removed again, so the next rule is tested against the grid alone.
        if (tmp_cond.size() > 0) {
            CRulesSet base_cond = tmp_cond.Simplify();
            // На всякий случай, хотя до сюда процесс дойти не должен
            status = status && base_cond != null;
            int cond_qty = cond_set.size();
            for (byte idx = 0; status && idx < cond_qty; idx++) {
                CConditionBase new_cond = cond_set.get(idx);
                status = tmp_cond.AddCondition(new_cond);
                if (status) {
                    CRulesSet tmp = tmp_cond.Simplify();
                    if (tmp == null) out_removed.add(idx);
                    else if (base_cond.equals(tmp)) out_redundancy.add(idx);
                    tmp_cond.remove(tmp_cond.size() - 1);
                }
            }
        }
        out_idx_counter[0] = out_idx_counter[0] + out_removed.size();
        return status && out_removed.size() == 0;
    }
}
