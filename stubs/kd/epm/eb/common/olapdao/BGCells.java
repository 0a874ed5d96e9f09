/* Stand-in for the sibling module's cell factory (kd.epm.eb.common.olapdao.BGCells): BGCells from Shrek rows and MDX results. */
package kd.epm.eb.common.olapdao;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.epm.eb.common.cache.impl.Dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BGCells {

    private BGCells() {
    }

    /** From a row [value, members of dims...]. */
    public static BGCell of(Object[] row, List<String> dims) {
        Map<String, String> members = new HashMap<>(dims.size() * 2);
        for (int i = 0; i < dims.size(); i++)
            members.put(dims.get(i), (String) row[i + 1]);
        return new BGCell(members, row[0]);
    }

    /** From a distinct row [members of dims...] (no value). */
    public static BGCell ofDistinct(Object[] row, List<String> dims) {
        Map<String, String> members = new HashMap<>(dims.size() * 2);
        for (int i = 0; i < dims.size(); i++)
            members.put(dims.get(i), (String) row[i]);
        return new BGCell(members);
    }

    /**
     * The cells of an MDX result that have a value; a cell member's dimension is named by the dimension's short number
     * or number; the fixed members fill their dimensions.
     */
    public static List<BGCell> of(MdxResult result, List<FixMember> fixMembers, List<Dimension> dims) {
        Map<String, String> dimByName = new HashMap<>();
        for (Dimension dim : dims) {
            dimByName.put(dim.getShortNumber(), dim.getNumber());
            dimByName.put(dim.getNumber(), dim.getNumber());
        }
        List<BGCell> cells = new ArrayList<>();
        for (Iterator<Cell> it = result.getCellIterator(); it.hasNext(); ) {
            Cell cell = it.next();
            if (cell.getValue() == null)
                continue;
            Map<String, String> members = new HashMap<>(dims.size() * 2);
            for (Member member : cell.getMemberContext()) {
                String dimNumber = dimByName.get(member.getDimension().getName());
                if (dimNumber != null)
                    members.put(dimNumber, member.getName());
            }
            for (FixMember fix : fixMembers)
                members.put(fix.getDimNumber(), fix.getMemberNumber());
            cells.add(new BGCell(members, cell.getValue()));
        }
        return cells;
    }
}
