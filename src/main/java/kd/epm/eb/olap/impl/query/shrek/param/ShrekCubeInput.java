/*
 * Wraps an already opened ShrekOlapReader as an input. The reader itself is the row iterator, the
 * row meta is the one given at construction, and close() closes the reader.
 */
package kd.epm.eb.olap.impl.query.shrek.param;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.olap.impl.query.param.AbstractInput;

public class ShrekCubeInput extends AbstractInput {

    private static final long serialVersionUID = -2534024375298948142L;

    private RowMeta cubeRowMeta = null;

    private ShrekOlapReader reader =null;

    public ShrekCubeInput(RowMeta cubeRowMeta,ShrekOlapReader reader){
        this.cubeRowMeta=cubeRowMeta;
        this.reader=reader;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // Every call returns the same reader object, so rows it has already consumed are not
        // restarted.
        return this.reader;
    }

    @Override
    public void close() {
        this.reader.close();
    }

    @Override
    public RowMeta getRowMeta() {
        return this.cubeRowMeta;
    }
}
