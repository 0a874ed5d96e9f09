/*
 * Combines two maps of dimension number to member-number sets, by intersection or union, over a
 * given list of dimensions. A map whose only key is "ignore" is a neutral operand, so the other
 * map is returned as it is. Intersection becomes an empty map as soon as one listed dimension has
 * no common members. Union merges dimension by dimension, but falls back to returning one input
 * whole when a dimension is absent or empty on either side.
 */
package kd.epm.eb.olap.impl.execute.impl;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class RangeMapUtils {

    public static Map<String, Set<String>> intersection(String[] dimensionNums, Map<String, Set<String>> leftMap, Map<String, Set<String>> rightMap) {
        // A map holding only the "ignore" key means no restriction, so the other map comes back
        // unchanged, even when it is null.
        if(leftMap!=null && leftMap.size()==1 && "ignore".equals(leftMap.entrySet().iterator().next().getKey())){
            return rightMap;
        }
        if(rightMap!=null && rightMap.size()==1 && "ignore".equals(rightMap.entrySet().iterator().next().getKey())){
            return leftMap;
        }
        if(leftMap!=null && rightMap!=null){
            if(leftMap.isEmpty() || rightMap.isEmpty()){
                return Collections.emptyMap();
            }
            // Keys that are not in dimensionNums are dropped from the result.
            Map<String, Set<String>> returnMap = Maps.newHashMapWithExpectedSize(dimensionNums.length);
            for (String dimNumber : dimensionNums) {
                Set<String> leftR = leftMap.get(dimNumber);
                Set<String> rightR = rightMap.get(dimNumber);
                // A listed dimension that is missing or empty on either side empties the whole
                // result; with dimensions [A,B], left {A:[x]} and right {A:[x],B:[y]} give an
                // empty map because left has no B.
                if(CollectionUtils.isEmpty(leftR)||CollectionUtils.isEmpty(rightR)){
                    return Collections.emptyMap();
                }
                // The left set is copied so that retainAll does not change the caller's set.
                Set<String> strings = new HashSet<>(leftR);
                strings.retainAll(rightR);
                if(strings.isEmpty()){
                    return Collections.emptyMap();
                }
                returnMap.put(dimNumber, strings);
            }
            return returnMap;
        }
        // When one side is null, the other side is returned, so null acts as no restriction here.
        return leftMap==null?rightMap:leftMap;
    }

    public static Map<String, Set<String>> union(String[] dimensionNums, Map<String, Set<String>> leftMap, Map<String, Set<String>> rightMap) {
        if(leftMap!=null && leftMap.size()==1 && "ignore".equals(leftMap.entrySet().iterator().next().getKey())){
            return rightMap;
        }
        if(rightMap!=null && rightMap.size()==1 && "ignore".equals(rightMap.entrySet().iterator().next().getKey())){
            return leftMap;
        }
        if(leftMap!=null && rightMap!=null){
            if(leftMap.isEmpty() || rightMap.isEmpty()){
                // An empty map adds nothing to a union, so the other map is returned.
                return leftMap.isEmpty()?rightMap:leftMap;
            }
            Map<String, Set<String>> returnMap = Maps.newHashMapWithExpectedSize(dimensionNums.length);
            for (String dimNumber : dimensionNums) {
                Set<String> leftR = leftMap.get(dimNumber);
                Set<String> rightR = rightMap.get(dimNumber);
                if(CollectionUtils.isEmpty(leftR)||CollectionUtils.isEmpty(rightR)){
                    // The whole input map from the side that has this dimension is returned at
                    // once, not the partly merged result; when both sides lack the dimension,
                    // rightMap is returned.
                    return CollectionUtils.isEmpty(leftR)?rightMap:leftMap;
                }
                Set<String> strings = new HashSet<>(leftR);
                strings.addAll(rightR);
                returnMap.put(dimNumber, strings);
            }
            return returnMap;
        }
        // Unlike intersection, a null on either side gives null.
        return null;
    }


}
