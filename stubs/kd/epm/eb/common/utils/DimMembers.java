/* Stand-in for the sibling module's member combination iterator (kd.epm.eb.common.utils.DimMembers): the cartesian product of member lists, in the order added. */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

public class DimMembers {
    private final List<String> dimensions = new ArrayList<>();
    private final List<List<String>> members = new ArrayList<>();
    private int[] position;

    public void addMembers(String dimNumber, List<String> dimMembers) {
        dimensions.add(dimNumber);
        addMembers(dimMembers);
    }

    public void addMembers(List<String> dimMembers) {
        members.add(new ArrayList<>(dimMembers));
        position = null;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void clear() {
        dimensions.clear();
        members.clear();
        position = null;
    }

    public boolean hasNext() {
        if (members.isEmpty() || members.stream().anyMatch(List::isEmpty))
            return false;
        return position == null || position[0] < members.get(0).size();
    }

    /** The next combination, one member per list; the last list varies fastest. */
    public String[] next() {
        if (position == null)
            position = new int[members.size()];
        String[] combination = new String[members.size()];
        for (int i = 0; i < combination.length; i++)
            combination[i] = members.get(i).get(position[i]);
        for (int i = position.length - 1; i >= 0; i--) {
            if (++position[i] < members.get(i).size() || i == 0)
                break;
            position[i] = 0;
        }
        return combination;
    }
}
