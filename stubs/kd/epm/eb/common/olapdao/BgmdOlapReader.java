/* Stand-in for the sibling module's Shrek row reader (kd.epm.eb.common.olapdao.BgmdOlapReader): iterates the rows a
 * BgmdShrekDao read produced (see BgmdShrekDao for the layouts), as the query reader does. */
package kd.epm.eb.common.olapdao;

import java.util.List;

import kd.epm.eb.common.shrek.controller.ShrekOlapReader;

public class BgmdOlapReader extends ShrekOlapReader {

    BgmdOlapReader(List<Object[]> rows) {
        super(rows);
    }
}
