/* Stand-in for the sibling module's Shrek cell writer (kd.epm.eb.common.olapdao.BgmdOlapWriter): writes BGCells into a
 * cube of the CubeStore as they are added. */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BgmdOlapWriter implements AutoCloseable {
    private final CubeStore.Cube cube;
    private final List<String> writeDims;
    private final IBgmdDataLockCache dataLockCache;
    private final List<FixMember> fixMembers;
    private final boolean incr;

    BgmdOlapWriter(CubeStore.Cube cube, List<String> writeDims, IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers,
                   boolean incr) {
        this.cube = cube;
        this.writeDims = writeDims;
        this.dataLockCache = dataLockCache;
        this.fixMembers = fixMembers;
        this.incr = incr;
    }

    /**
     * Writes the cell on the write dimensions (fixed members set theirs); false when a dimension has no member or the
     * cell is data-locked (when a lock cache was given). Incremental writers add to the stored number.
     */
    public boolean addValue(BGCell cell) {
        Map<String, String> at = new HashMap<>();
        for (String dim : writeDims)
            at.put(dim, cell.getMemberMap().get(dim));
        if (fixMembers != null) {
            for (FixMember fix : fixMembers)
                at.put(fix.getDimNumber(), fix.getMemberNumber());
        }
        if (at.containsValue(null))
            return false;
        if (dataLockCache != null && !dataLockCache.isEmpty()) {
            Map<String, Integer> lockDims = BgmdDataLockUtils.getControlDimNumberMap();
            String[] members = new String[lockDims.size()];
            lockDims.forEach((dim, index) -> members[index] = at.get(dim));
            if (dataLockCache.isDataLock(members))
                return false;
        }
        CubeStore.put(cube, at, cell.getValue(), incr);
        return true;
    }

    @Override
    public void close() {
    }
}
