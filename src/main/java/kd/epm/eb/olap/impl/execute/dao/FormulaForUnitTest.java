/*
 * Holds a rule's left and right MDX texts, the dimensions it refers to and a map from dimension
 * key to member numbers, and turns that map into an MDX member scope when asked. getMemberScope
 * walks each map entry, has createScopeValue build a braced member list for it, and adds that list
 * as an expression under the same key on a newly named scope builder.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.impl.ScopeBuilderImpl;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.rule.IKDBizRule;
import kd.epm.eb.olap.impl.query.kd.mdx.MdxUtils;
import lombok.Getter;
import lombok.Setter;

public class FormulaForUnitTest implements IKDBizRule, Serializable {
	@Getter @Setter
    private String mdxLeft;
    @Getter @Setter
    private String mdxRight;
    @Setter
    private Map<String, Set<String>> scopeInfos;
    /**
     * Has no Lombok accessor; it is written only through settRefDimension and read only through
     * getRefDimension.
     */
    private List<Dimension> dimensions;
    
    private static final long serialVersionUID = 1259591732018634305L;

    public void settRefDimension(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }
    
    @Override
    public List<Dimension> getRefDimension() {
        return dimensions;
    }

    @Override
    public MemberScope getMemberScope() {
        // A missing or empty map gives null rather than an empty scope, so callers must check for
        // null.
        if (scopeInfos == null || scopeInfos.isEmpty()) {
            return null;
        }
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        // A random UUID name means two calls on the same object build two differently named
        // scopes.
        scopeBuilder.setName(UUID.randomUUID().toString());
        for (Map.Entry<String, Set<String>> entry : scopeInfos.entrySet()) {
            scopeBuilder.addExpression(entry.getKey(),
                createScopeValue(entry.getKey(), entry.getValue()));
        }
        return scopeBuilder.build();
    }
    
    /**
     * The dimension key is wrapped in backticks for each member. An empty number set leaves only
     * '{', so the trim is skipped and "{}" comes back.
     */
    private String createScopeValue(String dimShortNumber, Set<String> scopeNumbers) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{');
        for (String number : scopeNumbers) {
            MdxUtils.appendMember(stringBuilder, "`" + dimShortNumber + "`", number);
        }
        // drop the trailing separator left by appendMember, if any member was appended
        if (stringBuilder.length() > 1) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
