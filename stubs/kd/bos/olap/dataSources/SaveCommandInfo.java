/* Stand-in for the OLAP client's save command (kd.bos.olap.dataSources.SaveCommandInfo): the dimensions, measures and fixed
 * dimensions of the cells in a CellSet; fill the lists it returns. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SaveCommandInfo {

    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();

    /** Dimension numbers, in the order of the cell keys. */
    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }
}
