/*
 * Represents a conjunction of conditions and keeps it reduced. Merging a condition into it merges
 * that condition into each member, and a member that becomes contradictory makes the whole
 * conjunction null. On every level except Easy, each simple member is also pushed into the other
 * members. In sort order, conjunctions come after simple conditions and before any other type.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class CAndCondition extends CConditionBase
{
    /**
     * The no-argument constructor leaves this as a growable list, which CRulesSet uses to add and
     * remove members.
     */
    List<CConditionBase> m_and;

    CAndCondition() { m_and = new ArrayList<>(); }

    public CAndCondition(CConditionBase a, CConditionBase b)
    {
        // Arrays.asList gives a fixed-size list. Simplify either keeps this object or builds one
        // over a copied ArrayList. A contradictory pair stays as given, as on Easy, and is
        // found when it is merged.
        m_and = Arrays.asList(a, b);
        CAndCondition simplified = this.Simplify();
        if( simplified != null ) m_and = simplified.m_and;
    }

    private CAndCondition(List<CConditionBase> cnd) { m_and = cnd; }

    /**
     * Returns null if any member contradicts cnd, this when no member changes, and otherwise a
     * rebuilt, re-simplified conjunction that may itself be null. In a dry run the members are
     * only checked, so the result is null or this.
     */
    public CConditionBase Merge(CConditionBase cnd, boolean dry_run)
    {
        List<CConditionBase> new_and = new ArrayList<>();
        boolean fChanged = false;
        for(CConditionBase a : m_and)
        {
            CConditionBase new_a = a.Merge(cnd, dry_run);
            if( new_a == null ) return null;
            else if( dry_run ) continue;
            if( new_a != a )
            {
                fChanged = true;
            }
            new_and.add(new_a);
        }
        if( fChanged )
        {
            return new CAndCondition(new_and).Simplify();
        }
        else
        {
            return this;
        }
    }

    public boolean equals(Object obj)
    {
        return (obj == this) || (super.equals(obj) && m_and.equals( (( CAndCondition ) obj).m_and));
    }

    // Applies every simple condition to the other members of the conjunction
    private CAndCondition Simplify()
    {
        if( RiddleCore.level == RiddleCore.DifficultyLevel.Easy ) { return this; }

        List<CConditionBase> new_and = new ArrayList<>(m_and);
        boolean fChanged = false;
        // ArrayList.set does not change the list's structure, so members can be replaced while the
        // for-each loop walks the same list, and later iterations see the replaced members.
        for( CConditionBase a : new_and )
        {
            if( a instanceof CSimpleCondition )
            {
                for( int i = 0; i < new_and.size(); i++ )
                {
                    CConditionBase b = new_and.get(i);
                    if( a != b )
                    {
                        CConditionBase new_b = b.Merge(a, false);
                        // For example, two simple members that hold the same fixed value at one
                        // position but have disjoint masks at another merge to null, and then the
                        // conjunction cannot hold.
                        if( new_b == null ) return null;
                        if( new_b != b )
                        {
                            new_and.set(i, new_b);
                            fChanged = true;
                        }
                    }
                }
            }
        }
        if( fChanged )
        {
            return new CAndCondition( new_and );
        }
        else
        {
            return this;
        }
    }

    public int compareTo(CConditionBase obj)
    {
        if( obj instanceof CSimpleCondition ) return 1;
        else if(obj instanceof CAndCondition)
        {
            CAndCondition cnd = ( CAndCondition ) obj;
            // Shorter conjunctions sort first. Equal sizes compare member by member.
            if (m_and.size() != cnd.m_and.size()) return (m_and.size() - cnd.m_and.size());
            Iterator<CConditionBase> itor1 = m_and.iterator();
            Iterator<CConditionBase> itor2 = cnd.m_and.iterator();
            while (itor1.hasNext() && itor2.hasNext())
            {
                CConditionBase e1 = itor1.next();
                CConditionBase e2 = itor2.next();
                int c = e1.compareTo(e2);
                if (c != 0) return c;
            }
        }
        else return -1;
        return 0;
    }

    public String toString()
    {
        StringBuilder s = new StringBuilder();
        for( CConditionBase c : m_and )
        {
            if( s.length() != 0 ) s.append(" and ");
            s.append(c.toString());
        }
        return "[" + s + "]";
    }
}
