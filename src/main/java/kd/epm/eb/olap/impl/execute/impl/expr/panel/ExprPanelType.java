/*
 * Lists the three kinds of panel expression item: member, function and string.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

public enum ExprPanelType {

    Member,Function,String
}
