/*
 * Represents a disjunction of alternative conditions. Merging any other condition type into it
 * filters each alternative and drops the ones that become contradictory. Merging another
 * disjunction prunes the alternatives that fail against it in either direction. A disjunction
 * reduced to one alternative is returned as that alternative, and one reduced to none becomes
 * null.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class COrCondition extends CConditionBase
{
    private final List<CConditionBase> m_or;

    public COrCondition(List<CConditionBase> cnd_or) { m_or = cnd_or; }

    /**
     * Example: with alternatives [x, y], if x.Merge(cnd) is null and y narrows to y', the result
     * is y' alone rather than a one-element disjunction.
     */
    public CConditionBase Merge(CConditionBase cnd, boolean dry_run)
    {
        if( cnd instanceof COrCondition )
        {
            return this.OrMerge( (COrCondition) cnd );
        }
        else
        {
            List<CConditionBase> new_or = new ArrayList<>();
            boolean fChanged = false;
            for( CConditionBase a : m_or )
            {
                CConditionBase new_a = a.Merge(cnd, dry_run);
                if( new_a == null ) { fChanged = true; }
                else if( new_a == a ) { new_or.add( new_a ); }
                else { new_or.add( new_a ); fChanged = true; }
            }
            if( new_or.size() == 0 ) return null;
            if( fChanged )
            {
                if( new_or.size() == 1 ) return new_or.get(0);
                else return new COrCondition(new_or);
            }
            else
            {
                return this;
            }
        }
    }

    // Drops alternatives that contradict the other disjunction
    CConditionBase OrMerge(COrCondition cnd)
    {
        if( RiddleCore.level == RiddleCore.DifficultyLevel.Easy ) { return this; }

        List<CConditionBase> new_or = new ArrayList<>();
        boolean fChanged = false;
        for( CConditionBase a : m_or )
        {
            // Both directions are tried as dry runs, because cnd.Merge(a) filters the other
            // disjunction's alternatives while a.Merge(cnd) runs a's own merge. Alternatives here
            // are only kept or dropped, never narrowed.
            if( cnd.Merge( a, true ) == null )
            {
                fChanged = true;
            }
            else if( a.Merge(cnd, true) == null )
            {
                fChanged = true;
            }
            else
            {
                new_or.add(a);
            }
        }
        // No surviving alternative means the two disjunctions cannot both hold.
        if( new_or.size() == 0 ) return null;
        if( fChanged )
        {
            if( new_or.size() == 1 ) return new_or.get(0);
            else return new COrCondition(new_or);
        }
        else
        {
            return this;
        }
    }

    public boolean equals(Object obj)
    {
        return (obj == this) || (super.equals(obj) && m_or.equals( (( COrCondition ) obj).m_or));
    }

    public int compareTo(CConditionBase obj)
    {
        // Disjunctions sort after every other condition type. Among themselves they sort by size,
        // then member by member.
        if(obj instanceof COrCondition)
        {
            COrCondition cnd = (COrCondition) obj;
            if (m_or.size() != cnd.m_or.size()) return (m_or.size() - cnd.m_or.size());
            Iterator<CConditionBase> itor1 = m_or.iterator();
            Iterator<CConditionBase> itor2 = cnd.m_or.iterator();
            while (itor1.hasNext() && itor2.hasNext())
            {
                CConditionBase e1 = itor1.next();
                CConditionBase e2 = itor2.next();
                int c = e1.compareTo(e2);
                if (c != 0) return c;
            }
            return 0;
        }
        return 1;
    }

    public String toString()
    {
        StringBuilder s = new StringBuilder();
        for(CConditionBase c : m_or)
        {
            if( s.length() != 0 ) s.append(" or ");
            s.append(c.toString());
        }
        return "[" + s + "]";
    }
}
