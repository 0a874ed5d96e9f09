/*
 * Marks KDBaseData as business data through IKDBizData and adds no members.
 */
package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDBizData;

public class KDBizData extends KDBaseData implements IKDBizData {

	private static final long serialVersionUID = 6650969945323109186L;

}
