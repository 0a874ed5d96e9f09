/*
 * Adapts a BgmdOlapReader to the algo CustomizedInput interface: the reader itself is returned as
 * the row iterator, close is forwarded to it, and the row meta given at construction describes its
 * columns.
 */
package kd.epm.eb.olap.impl.calc;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.olapdao.BgmdOlapReader;

public class CubeInput implements CustomizedInput {
	private RowMeta cubeRowMeta;

	private BgmdOlapReader reader;
	
	public CubeInput(RowMeta cubeRowMeta, BgmdOlapReader reader) {
		this.cubeRowMeta = cubeRowMeta;
		this.reader = reader;
	}

	@Override
	public Iterator<Object[]> createIterator() {
		return reader;
	}

	@Override
	public void close() {
		reader.close();
	}

	@Override
	public RowMeta getRowMeta() {
		return cubeRowMeta;
	}
}
