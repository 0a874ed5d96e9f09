/*
 * Contract for a calculated member that can render itself as MDX.
 */
package kd.epm.eb.olap.impl.execute.face;

public interface ICalcMember {
	String getCalcMdx();
}
