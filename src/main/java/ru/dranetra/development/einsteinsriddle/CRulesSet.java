/*
 * Holds the whole rule list of a riddle as a mutable conjunction and reduces it to a fixed point.
 * Simplify repeatedly merges every ordered pair of members, removes equal duplicates and lifts
 * nested conjunctions into the top level, until a pass changes nothing. It returns null on
 * contradiction and otherwise a new sorted set, leaving this one's list untouched. IsSolved then
 * tells whether only fully fixed simple conditions remain.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class CRulesSet extends CAndCondition
{
    private final byte house_count;

    CRulesSet(byte house_count) { this.house_count = house_count; }

    public boolean AddCondition(CConditionBase cnd)
    {
        // Null conditions are not stored, and adding one returns false.
        boolean fAdded = (cnd != null);
        if( fAdded )
        {
            m_and.add(cnd);
        }
        return fAdded;
    }

    public int size() { return m_and.size(); }

    public void clear() { m_and.clear(); }

    public CConditionBase get(int i) { return m_and.get(i); }

    public void remove(int i) { m_and.remove(i); }

    public boolean IsSolved()
    {
        // An empty set counts as solved. Any conjunction or disjunction member means not solved.
        boolean fSolved = true;
        for( CConditionBase cb : m_and )
        {
            if( cb instanceof CSimpleCondition )
            {
                fSolved = ((CSimpleCondition)cb).IsSolved();
            }
            else
            {
                fSolved = false;
            }
            if( !fSolved )
            {
                break;
            }
        }
        return fSolved;
    }

    public CRulesSet Simplify()
    {
        List<CConditionBase> new_and = new ArrayList<>(m_and);
        // Pairs already merged without any change
        Map<CConditionBase, HashSet<CConditionBase>> old_set = new HashMap<CConditionBase, HashSet<CConditionBase>>();
        boolean fChanged = true;
        while( fChanged )
        {
            fChanged = false;
            int i = 0;
            for(i = 0; i < new_and.size(); i++)
            {
                int j = 0;
                for(j = 0; j < new_and.size(); j++)
                {
                    if( i != j )
                    {
                        CConditionBase a = new_and.get(i);
                        CConditionBase b = new_and.get(j);
                        // The cache lets later passes skip pairs that already merged without
                        // change. When a member is replaced or removed, its entry is dropped, so
                        // the new member is retried against every other member.
                        if(old_set.get(a) == null || !old_set.get(a).contains(b))
                        {
                            if( a.equals(b) )
                            {
                                new_and.remove(i);
                                old_set.remove(a);
                                fChanged = true;
                                break;
                            }
                            CConditionBase new_a = a.Merge(b, false);
                            // A single contradictory pair makes the whole rule set impossible.
                            if( new_a == null ) return null;
                            if( new_a != a )
                            {
                                new_and.set(i, new_a);
                                old_set.remove(a);
                                fChanged = true;
                            }
                            else
                            {
                                if(old_set.get(a) == null) old_set.put(a, new HashSet<>());
                                old_set.get(a).add(b);
                            }
                        }
                    }
                }
            }
            // Flattening after each pass lets the members of a merged conjunction be paired with
            // top-level rules in the next pass.
            new_and = RulesFlatten( new_and );
        }
        CRulesSet ans = new CRulesSet(house_count);
        ans.m_and = new_and;
        // Sorting puts simple conditions first, then conjunctions, then disjunctions, following
        // the compareTo methods.
        Collections.sort(ans.m_and);
        return ans;
    }

    private static List<CConditionBase> RulesFlatten(List<CConditionBase> cnd)
    {
        List<CConditionBase> new_and = new ArrayList<>();
        for( CConditionBase a : cnd )
        {
            if( a instanceof CAndCondition )
            {
                new_and.addAll( (( CAndCondition ) a).m_and );
            }
            else
            {
                new_and.add(a);
            }
        }
        return new_and;
    }
}
