/*
 * Represents a condition as a list of value masks, one per attribute position, that merging
 * narrows. When another simple condition holds the same fixed value at some position, the two
 * lists are intersected. Outside Easy, when the lists are disjoint somewhere, the other
 * condition's fixed values are stripped from this one. On Hard it also merges through conjunctions
 * member by member and rules out candidate values of an open position that would contradict the
 * other condition. Value 0 marks an undecided position, so the condition is solved once every
 * position is nonzero.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.ArrayList;
import java.util.List;

class CSimpleCondition extends CConditionBase
{
    /**
     * Positions are read from both lists by index during a merge, so two conditions merged with
     * each other must have lists of equal length.
     */
    private final List<ConditionMask> conditions;

    /**
     * vals, used_vals and used_attrs are read in parallel and must be at least vals.length long.
     */
    public CSimpleCondition(Valuable[] vals, FixedBitSet[] used_vals, Byte[] used_attrs)
    {
        conditions = new ArrayList<>(vals.length);
        for(byte i = 0; i < vals.length; i++)
        {
            conditions.add(new ConditionMask(vals[i], used_vals[i], used_attrs[i]));
        }
    }

    private CSimpleCondition(List<ConditionMask> cnd) { conditions = cnd; }

    /**
     * Returns null when the two conditions cannot both hold, this when nothing is learned, or a
     * new narrowed condition. A dry run only checks for contradiction and never builds a new
     * object.
     */
    public CConditionBase Merge(CConditionBase cnd, boolean dry_run)
    {
        if(cnd instanceof CSimpleCondition)
        {
            CSimpleCondition cnd2 = (CSimpleCondition) cnd;

            // Both conditions share a fixed value: intersect them
            byte i = 0;
            // The search stops at the first position where both masks hold the same nonzero value,
            // such as both holding Car.BMW (2) at position 6. If no such position exists, i ends
            // equal to the size and the intersection is skipped.
            for(i = 0; i < conditions.size(); i++)
            {
                if( (conditions.get(i).GetValue() == cnd2.conditions.get(i).GetValue()) && (conditions.get(i).GetValue() > 0) ) break;
            }
            if( i < conditions.size() )
            {
                List<ConditionMask> new_cnd = new ArrayList<>(conditions.size());
                boolean fChanged = false;
                for( char k = 0; k < conditions.size(); k++ )
                {
                    ConditionMask cur = conditions.get(k);
                    ConditionMask new_cur = cnd2.conditions.get(k);

                    // Narrow only where this mask is not already inside the other one. An empty
                    // intersection means contradiction.
                    if( !new_cur.IsSubset(cur) )
                    {
                        cur = cur.Intersect( new_cur );
                        if( cur.IsEmpty() ) return null;
                        fChanged = true;
                    }
                    // In a dry run the contradiction check still covers every position, but no
                    // masks are collected.
                    if( dry_run ) continue;
                    new_cnd.add(cur);
                }
                if( fChanged && !dry_run )
                {
                    return new CSimpleCondition(new_cnd);
                }
            }
            // If the masks matched but nothing narrowed, control still reaches the disjointness
            // step below on Medium and Hard.
            if( RiddleCore.level == RiddleCore.DifficultyLevel.Easy || dry_run ) return this;

            // The conditions are disjoint somewhere: remove their common values
            for(i = 0; i < conditions.size(); i++)
            {
                if( conditions.get(i).Intersect(cnd2.conditions.get(i)).IsEmpty() ) break;
            }
            if( i < conditions.size() )
            {
                List<ConditionMask> new_cnd = new ArrayList<>(conditions.size());
                boolean fChanged = false;
                for(i = 0; i < conditions.size(); i++)
                {
                    ConditionMask cur = conditions.get(i);
                    ConditionMask new_cur = cnd2.conditions.get(i);
                    // Positions that the other condition leaves undecided (value 0) are copied
                    // unchanged, so only its fixed values are removed from this list.
                    if( new_cur.GetValue() == 0 )
                    {
                        new_cnd.add(cur);
                    }
                    else
                    {
                        if( !cur.Intersect( new_cur ).IsEmpty() )
                        {
                            cur = cur.RemoveCommon(new_cur);
                            if (cur.IsEmpty()) return null;
                            fChanged = true;
                        }
                        new_cnd.add(cur);
                    }
                }
                if( fChanged )
                {
                    return new CSimpleCondition(new_cnd);
                }
            }
        }
        else if( RiddleCore.level == RiddleCore.DifficultyLevel.Hard )
        {
            if( cnd instanceof CAndCondition )
            {
                // Each member is merged into the running result in turn, and the first
                // contradiction stops the loop and returns null.
                CConditionBase ans = this;
                for(CConditionBase cnd_b : ((CAndCondition) cnd).m_and)
                {
                    ans = ans.Merge(cnd_b, dry_run);
                    if( ans == null ) break;
                }
                return ans;
            }
            else
            {
                // Try every possible value of an undecided attribute against the condition
                for( byte i = 0; i < conditions.size(); i++ )
                {
                    // Only undecided positions whose mask has fewer than five members are
                    // expanded, which bounds the number of trial conditions built per position.
                    if (conditions.get(i).GetValue() == 0 && conditions.get(i).cardinality() < 5)
                    {
                        List<ConditionMask> new_or = new ArrayList<>(conditions.size());
                        for(byte j = 0; j < conditions.size(); j++)
                        {
                            if( j == i ) { new_or.add(null); }
                            else
                            {
                                new_or.add(new ConditionMask( conditions.get(j) ) );
                            }
                        }
                        ConditionMask first_new_cur = null;
                        boolean fChanged = false;
                        // Values start at 1 because 0 marks an undecided value. Each candidate
                        // must be allowed by used_vals and still lie inside the mask.
                        for(byte j = 1; j < conditions.get(i).used_vals.fixSize(); j++ )
                        {
                            Valuable ne = ValGenerator.Generate(conditions.get(i).attr_id, j);
                            if (conditions.get(i).used_vals.get(j) && conditions.get(i).Contains(ne))
                            {
                                ConditionMask new_cur = new ConditionMask(ne, conditions.get(i).used_vals, ne.AttrIdx());
                                new_or.set(i, new_cur);

                                // Example: the mask allows 2 and 5, and the trial with 2 makes cnd
                                // contradictory. Then 2 is ruled out and the position is rewritten
                                // to hold only 5.
                                if( cnd.Merge( new CSimpleCondition( new_or ) , true ) == null )
                                {
                                    fChanged = true;
                                }
                                else if( first_new_cur == null)
                                {
                                    first_new_cur = new_cur;
                                }
                                else if( !dry_run )
                                {
                                    // Survivors are not accumulated in a dry run, because only
                                    // whether any survive matters there.
                                    first_new_cur = first_new_cur.Add(ne);
                                }
                            }
                        }
                        if( fChanged )
                        {
                            // If every candidate is ruled out, cnd cannot hold together with this
                            // condition. The method returns at the first position where anything
                            // was ruled out, so later positions are not tried in this call.
                            if( first_new_cur == null ) return null;
                            if( dry_run ) return this;
                            new_or.set(i, first_new_cur);
                            return new CSimpleCondition( new_or );
                        }
                    }
                }
            }
        }
        else
        {
            return this;
        }
        return this;
    }

    public boolean IsSolved()
    {
        boolean fSolved = true;
        for( ConditionMask cm : conditions )
        {
            if( cm.GetValue() == 0 )
            {
                fSolved = false;
                break;
            }
        }
        return fSolved;
    }

    public boolean equals(Object obj)
    {
        if( obj == this ) return true;
        if ( !super.equals(obj) ) return false;
        CSimpleCondition cnd = (CSimpleCondition) obj;
        // Positions match when they are the same object or each mask is a subset of the other,
        // that is, the same set of values.
        for(char i = 0; i < conditions.size(); i++)
        {
            if (conditions.get(i) != cnd.conditions.get(i) &&
                    (!conditions.get(i).IsSubset(cnd.conditions.get(i)) ||
                            !cnd.conditions.get(i).IsSubset(conditions.get(i)))
                    ) return false;
        }
        return true;
    }

    public int compareTo(CConditionBase obj)
    {
        // Simple conditions sort before every other type. Among themselves, shorter lists come
        // first, then the first differing mask decides.
        if(obj instanceof CSimpleCondition)
        {
            CSimpleCondition cnd = (CSimpleCondition) obj;
            if (conditions.size() != cnd.conditions.size()) return (conditions.size() - cnd.conditions.size());
            else
            {
                for(char i = 0; i < conditions.size(); i++)
                {
                    int cres = conditions.get(i).compareTo(cnd.conditions.get(i));
                    if( cres != 0 ) return cres;
                }
                return 0;
            }
        }
        return -1;
    }

    public String toString()
    {
        StringBuilder s = new StringBuilder("[");
        boolean first = true;
        for(ConditionMask c : conditions)
        {
            // Masks that print as empty are skipped, so separators appear only between printed
            // masks.
            String sub_s = c.toString();
            if(!sub_s.isEmpty())
            {
                s.append(first ? "" : ", ");
                s.append(sub_s);
                first = false;
            }
        }
        return s.append("]").toString();
    }
}
