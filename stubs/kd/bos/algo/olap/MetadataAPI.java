/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: the rule API: member scopes and scoped member expressions, which MdxEvaluator evaluates. */
package kd.bos.algo.olap;

public interface MetadataAPI {

    void addMemberSope(MemberScope scope);

    void addScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature);
}
