/* Stand-in for the platform's in-memory MDX engine (kd.bos.algo.olap): NOT an engine. It keeps the cube input it was
 * opened with and answers executeMdxQuery with those fact rows as cells, unaggregated; it evaluates no MDX and no member
 * expressions. This file: the calculated-member API; what is added is kept, not evaluated. */
package kd.bos.algo.olap;

public interface MetadataAPI {

    void addMemberSope(MemberScope scope);

    void addScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature);
}
