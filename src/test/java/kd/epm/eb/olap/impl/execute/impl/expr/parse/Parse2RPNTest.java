/*
 * Tests Parse2RPN and the expressions it builds: their text form, doCheck against a
 * CheckEnvironment, panel display, MDX and Shrek script output, range analysis, the enlarge check,
 * and the parse and check error messages. setUp builds right-member records formult1 (A002) and
 * formult2 (A003 with E0101), a rule whose left side is A001, and three functions. env, checkEnv
 * and panel build each environment from these fields. Because the maps are instance fields rebuilt
 * for each test, a test can add formult3 without affecting the others.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.bizrule.entity.*;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.*;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.*;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.*;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import standin.Seed;

/** Rule formulas: MBR:[formultN] keys the rule's member records (built as RuleService does), FormulaPojos and shown members. */
class Parse2RPNTest {

    /**
     * formult0 is the left side; 10% is expected to print as 0.1.
     */
    static final String F = "MBR:[formult0]=MBR:[formult1]+MBR:[formult2]*10%";
    /**
     * The MDX path of A002: short number acc, dimension Account, parent A00, then the member.
     */
    static final String A002 = "`acc`.`Account`.`A00`.`A002`";

    IModelCacheHelper modelCache;
    RuleDto rule;
    Map<String, RuleRightItemDto> items = new HashMap<>();
    Map<String, RuleFunction> functions = new HashMap<>();

    @BeforeEach
    void load() {
        Seed.load("seed.json");
        modelCache = ModelCacheContext.getOrCreate(1L);
        // formult0 gets no item; its left side comes from the rule's left members instead.
        item("formult1", "[{\"dimNumber\":\"Account\",\"dimShortNumber\":\"acc\",\"number\":\"A002\"}]");
        item("formult2", "[{\"dimNumber\":\"Account\",\"dimShortNumber\":\"acc\",\"number\":\"A003\"},"
                + "{\"dimNumber\":\"Entity\",\"dimShortNumber\":\"ent\",\"number\":\"E0101\"}]");
        rule = new RuleDto();
        rule.setNumber("R1");
        rule.setLeftMembers(Collections.singletonMap("Account", Collections.singleton("A001")));
        rule.setRuleRightItemDto(new ArrayList<>(items.values()));
        // Relative on E01 yields LeafDescendantsOrSelf of E01 in the MDX cases.
        function("F`Relative`1", "dimmember", "E01");
        MemberCondition only = new MemberCondition();
        only.setNumber("E0101");
        // Range "1" shows as E0101.Only in the panel and yields {E0101} in MDX. Range "3" below
        // shows as Children and yields the empty set {}, because E0101 is a leaf.
        only.setRange("1");
        function("F`Attribute`4", "dimmemberrange", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(only))));
        MemberCondition none = new MemberCondition(); // a leaf's children: no member
        none.setNumber("E0101");
        none.setRange("3");
        function("F`Attribute`6", "dimmemberrange", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(none))));
    }

    /** A right member as RuleService.setFormulaMember builds it from dimenstionjsonfix. */
    void item(String key, String json) {
        List<FormulaMemberDto> members = JSON.parseArray(json, FormulaMemberDto.class);
        Map<String, Set<String>> refs = new LinkedHashMap<>();
        // Groups member numbers by dimension in JSON order, so formult2 becomes {Account=[A003],
        // Entity=[E0101]}.
        members.forEach(m -> refs.computeIfAbsent(m.getDimNumber(), k -> new LinkedHashSet<>()).add(m.getNumber()));
        RuleRightItemDto item = new RuleRightItemDto(key, members, refs);
        // The dataset is read from the first member as an Account member, so each JSON array here
        // starts with its Account member.
        item.setDataSetId(modelCache.getMember("Account", members.get(0).getNumber()).getDatasetId());
        items.put(key, item);
    }

    void function(String key, String param, String value) {
        RuleFunction function = new RuleFunction();
        function.setFunctionKey(key);
        function.getAllValues().put(param, value);
        functions.put(key, function);
    }

    static BinaryExpr parse(String formula) {
        Parse2RPN parser = new Parse2RPN(formula);
        // parse must run before getExpr. The cast holds for every formula tested, including the
        // non-assignment sum in checkErrors, whose top node is a plus.
        parser.parse();
        return (BinaryExpr) parser.getExpr();
    }

    Environment env() {
        Environment env = new Environment(items, new HashSet<>(), "Entity", "Account", functions, false, modelCache, 21L);
        env.setLeftMembers(rule.getLeftMembers());
        env.setRuleDto(rule);
        return env;
    }

    CheckEnvironment checkEnv() {
        CheckEnvironment env = new CheckEnvironment();
        env.setModelId(1L);
        env.setDataSetId(21L);
        env.setMainDimNumber("Account");
        env.setEnable(true);
        env.setNeedDependCalcMember(new LinkedHashSet<>());
        env.setFunctionMap(new HashMap<>(functions));
        env.setFormulaPojoMap(new HashMap<>());
        // Pojos formult0 to formult2 carry numbers A001 to A003.
        for (int i = 0; i < 3; i++) {
            env.getFormulaPojoMap().put("formult" + i, new FormulaPojo());
            env.getFormulaPojoMap().get("formult" + i).setNumberString("A00" + (i + 1));
        }
        return env;
    }

    String panel(IExpress expr) {
        PanelEnvironment env = new PanelEnvironment();
        env.setModelCache(modelCache);
        env.setRuleKey("R1_");
        env.setFunctionMap(functions);
        Map<String, ReportShowBizRuleMemberBo> shown = new HashMap<>();
        for (String key : new String[]{"formult0", "formult1", "formult2"}) {
            shown.put(key, new ReportShowBizRuleMemberBo());
            // substring(7) drops "formult", so the panel shows <0>, <1> and <2>.
            shown.get(key).setName("<" + key.substring(7) + ">");
        }
        env.setRuleMemberMap(shown);
        return expr.toPanel(env).stream().map(ExprPanel::toString).collect(Collectors.joining(" "));
    }

    @Test
    void assignmentIsCheckedAndItsLeftSideTranslated() {
        BinaryExpr expr = parse(F);
        assertEquals("MBR:[formult0]=MBR:[formult1]+MBR:[formult2]*0.1", expr.toString());
        CheckEnvironment check = checkEnv();
        expr.doCheck(check);
        // Only the right-side members become dependencies, in their order of appearance.
        assertEquals("[formult1, formult2]", check.getNeedDependCalcMember().toString());
        assertEquals("<0> = <1> + <2> * 0.1", panel(expr));
        // The left side is translated from the rule's left member A001, not from a formula item.
        assertEquals("`acc`.`Account`.`A00`.`A001`", ((MdxMemberExpr) expr.getLeft()).toLeftMdx(env()));
        assertEquals("Account@A001", ((MdxMemberExpr) expr.getLeft()).toLeftShrekString(env()));
    }

    /** Right sides: shown, MDX and Shrek script (none for SumRange); each passes doCheck. */
    @Test
    void rightSidesAreShownAndTranslated() {
        // a3 is formult2 rendered with both its members. sum wraps the relation set given by %s
        // around A002.
        String a3 = "Value(`acc`.`Account`.`A00`.`A003`,`ent`.`Entity`.`E01`.`E0101`)", sum = "Sum({Distinct(%s)*(" + A002 + ")})";
        String[][] cases = {
                {"MBR:[formult1]+MBR:[formult2]*10%", "<1> + <2> * 0.1", "Value(" + A002 + ") + " + a3 + " * 0.1",
                        "v('Account@A002') + v('Account@A003,Entity@E0101') * 0.1"},
                {"IF(AND(MBR:[formult1]>0,MBR:[formult2]<100),MBR:[formult1],0)", "IF( AND ( <1> > 0 , <2> < 100 ) , <1> , 0 )",
                        "IIF(CoalesceEmpty(Value(" + A002 + "),0) > 0 AND CoalesceEmpty(" + a3 + ",0) < 100,Value(" + A002 + "),0)",
                        "(v('Account@A002') > 0  &&  v('Account@A003,Entity@E0101') < 100 ? v('Account@A002') : 0)"},
                {"IF(MBR:[formult1]>MBR:[formult2],1,0)", "IF( <1> > <2> , 1 , 0 )",
                        "IIF(CoalesceEmpty(Value(" + A002 + "),0) > CoalesceEmpty(" + a3 + ",0),1,0)",
                        "(v('Account@A002') > v('Account@A003,Entity@E0101') ? 1 : 0)"},
                {"@Round(MBR:[formult1]/3,2)", "@Round( <1> / 3 , 2 )", "Round(Value(" + A002 + ") / 3,2)",
                        "round(div(v('Account@A002') , 3 , null ) , 2)"},
                {"@SumRange(MBR:[formult1],@Relative[F`Relative`1](Entity,SimpleMemberSetFun))", "@SumRange( <1> , @Relative(Entity, E01 ) )",
                        String.format(sum, "LeafDescendantsOrSelf({`ent`.`Entity`.`E01`})"), null},
                {"@SumRange(MBR:[formult1],@Parent[F`Parent`2](Entity,`E0101`))", "@SumRange( <1> , @Parent(Entity, E0101 ) )",
                        String.format(sum, "{`ent`.`Entity`.`E01`.`E0101`.Parent}"), null},
                {"@SumRange(MBR:[formult1],@Sibling[F`Sibling`3](Entity,`E0101`))", "@SumRange( <1> , @Sibling(Entity, E0101 ) )",
                        String.format(sum, "SiblingsExcludeSelf(`ent`.`Entity`.`E01`.`E0101`)"), null},
                {"@SumRange(MBR:[formult1],@Attribute[F`Attribute`4](Entity,RangeMemberSetFun,`color`,`red`))",
                        "@SumRange( <1> , @Attribute(Entity, E0101.Only ,Color,Red) )",
                        String.format(sum, "Filter({`ent`.`Entity`.`E01`.`E0101`},`ent`.CurrentMember.Properties('color') = 1)"), null},
                {"@SumRange(MBR:[formult1],@Attribute[F`Attribute`6](Entity,RangeMemberSetFun,`color`,`red`))",
                        "@SumRange( <1> , @Attribute(Entity, E0101.Children ,Color,Red) )",
                        String.format(sum, "Filter({},`ent`.CurrentMember.Properties('color') = 1)"), null},
                {"@SumRange(MBR:[formult1],@CurrMBR[F`CurrMBR`5](Entity))", "@SumRange( <1> , @CurrMBR(Entity) )",
                        String.format(sum, "{`ent`.CurrentMember}"), null}};
        // Each case lists the formula, the panel text, the MDX, and the Shrek script; the script
        // is null where SumRange has none.
        for (String[] c : cases) {
            BinaryExpr expr = parse("MBR:[formult0]=" + c[0]);
            // A fresh CheckEnvironment for each case keeps dependency sets from accumulating
            // across cases.
            expr.doCheck(checkEnv());
            // Passing c[0] as the message names the failing formula.
            assertEquals("<0> = " + c[1], panel(expr), c[0]);
            assertEquals(c[2], expr.getRight().toMdx(env()), c[0]);
            if (c[3] != null) {
                assertEquals(c[3], expr.getRight().toShrekString(env()), c[0]);
            } else {
                assertEquals("unsupported toShrek", assertThrows(KDBizException.class, () -> expr.getRight().toShrekString(env())).getMessage());
            }
        }
    }

    /** A minus after a closing parenthesis subtracts; a member function's argument may hold commas. */
    @Test
    void subtractionAfterParenthesesAndNestedArguments() {
        String[][] cases = {
                {"MBR:[formult0]=(MBR:[formult1]+MBR:[formult2])-5", "<0> = <1> + <2> - 5"},
                {"MBR:[formult0]=(MBR:[formult1]+MBR:[formult2]) - MBR:[formult1]", "<0> = <1> + <2> - <1>"},
                {"MBR:[formult0]=MBR:[F`Count`9](IF(MBR:[formult1]>0,1,0),2)", "<0> = @Count( IF( <1> > 0 , 1 , 0 ) , 2 )"}};
        for (String[] c : cases) {
            assertEquals(c[1], panel(parse(c[0])), c[0]);
        }
    }

    /** A right member without an Account member, Account being the calculation dimension, reads the rule's account once. */
    @Test
    void rightMemberWithoutAccountTakesTheAccountPlaceholderOnce() {
        // formult3 has only an Entity member. With Account as the calculation dimension, the MDX
        // reads ${account} once, in front of the Entity member.
        List<FormulaMemberDto> members = JSON.parseArray("[{\"dimNumber\":\"Entity\",\"dimShortNumber\":\"ent\",\"number\":\"E0101\"}]", FormulaMemberDto.class);
        items.put("formult3", new RuleRightItemDto("formult3", members, Collections.singletonMap("Entity", Collections.singleton("E0101"))));
        Environment env = new Environment(items, new HashSet<>(), "Account", "Account", functions, false, modelCache, 21L);
        assertEquals("Value(${account},`ent`.`Entity`.`E01`.`E0101`) * 2", parse("MBR:[formult0]=MBR:[formult3]*2").getRight().toMdx(env));
    }

    @Test
    void analyzeRangeTrimsTheLeftRangeToStoredDataAndRuleEnlargeNamesOpenDimensions() {
        IExpress right = parse(F).getRight();
        // The members array below assumes dataset 21's dimensions come in this order.
        String[] dims = modelCache.getDimensionNums(21L);
        Evaluator evaluator = new Evaluator("Entity", rule, modelCache, dims, DatasetServiceHelper.getInstance().getDataSet(21L));
        Map<String, Set<String>> range = new HashMap<>();
        String[] members = {"E0101,E0102", "A001", "FY2024.M01,FY2024.M02", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"};
        for (int i = 0; i < dims.length; i++) {
            range.put(dims[i], new HashSet<>(Arrays.asList(members[i].split(","))));
        }
        // No stored data exists yet, so the trimmed range is empty.
        assertTrue(right.analyzeRange(range, evaluator).isEmpty());

        List<IKDCell> cells = new ArrayList<>();
        cells.add(KDCell.of(new String[]{"E0101", "A002", "FY2024.M01", "V1", "Budget", "EntityInput", "CNY", "CurrentPeriod", "Money"},
                new BigDecimal("100")));
        // Stores A002 for E0101 in FY2024.M01. The range is trimmed to that entity and period and
        // keeps the left account A001.
        new OlapServiceCaller().save(KDOlapRequestUtils.of(1L, 31L, 21L, cells));
        Map<String, Set<String>> trimmed = right.analyzeRange(range, evaluator);
        assertEquals(Collections.singleton("E0101"), trimmed.get("Entity"));
        assertEquals(Collections.singleton("FY2024.M01"), trimmed.get("BudgetPeriod"));
        assertEquals(Collections.singleton("A001"), trimmed.get("Account"));

        // formult2 names an Entity member while the left side leaves Entity open; Account is fixed to one member
        RuleEnlargeEvaluator enlarge = new RuleEnlargeEvaluator(rule, new HashSet<>(Arrays.asList("Account", "Entity")), modelCache);
        // Entity is open on the left but named by formult2, while Account is fixed to A001, so
        // only Entity is reported.
        assertEquals(Collections.singleton("Entity"), right.checkRuleEnlarge(enlarge));
    }

    @Test
    void parseErrors() {
        // The generic message shared by several malformed formulas.
        String wrong = "业务规则表达式解析错误，请检查";
        String[][] cases = {
                {"  ", " cannot Parse, sorry :  formulaStr is null!"},
                {"MBR:[formult0]=#1", "parse error : #"},
                {"MBR:[formult0]=IF(MBR:[formult1]>0,MBR:[formult1])", wrong},
                {"MBR:[formult0]=IF(AND(MBR:[formult1]>0,MBR:[formult1]>1,MBR:[formult1]>2),1,0)", wrong},
                {"MBR:[formult0]=@SumRange(5,@CurrMBR[k](Entity))", "SumRange函数第一个参数必须是成员"},
                {"MBR:[formult0]=@SumRange(MBR:[formult1],5)", "SumRange函数第二个参数必须是关系函数"},
                {"MBR:[formult0]=@Parent[k](Entity,5)", "Parent函数第二个参数必须返回成员"},
                {"MBR:[formult0]=@Round(MBR:[formult1],1.5)", "Round函数第二个参数不可为小数"},
                {"MBR:[formult0]=MBR:[formult1]* - MBR:[formult2]", "您所输入的公式有错误。"}};
        for (String[] c : cases) {
            assertEquals(c[1], assertThrows(KDBizException.class, () -> parse(c[0])).getMessage(), c[0]);
        }
    }

    @Test
    void checkErrors() {
        String[][] cases = {
                {"MBR:[formult0]=MBR:[formult9]", "您所输入的公式有错误。"},
                {"MBR:[formult1]+MBR:[formult2]", "非赋值表达式，请重新设置"},
                {"MBR:[formult0]=IF(MBR:[formult1],1,0)", "解析出错,IF表达式的条件不是二元表达式"},
                {"MBR:[formult0]=@CurrMBR[k](Entity)", "关系函数必须嵌套在SumRange函数中使用"},
                {"MBR:[formult0]=@SumRange(MBR:[formult1],@CurrMBR[k](Account))", "SumRange中主维度成员指定的成员范围与关系函数中指定的维度有冲突"},
                {"MBR:[formult0]=MBR:[F`Count`9](2)", "规则解析错误，无法找到函数[F`Count`9]。"}};
        for (String[] c : cases) {
            // Each formula here parses without error; the message comes from doCheck.
            BinaryExpr expr = parse(c[0]);
            assertEquals(c[1], assertThrows(KDBizException.class, () -> expr.doCheck(checkEnv())).getMessage(), c[0]);
        }
    }
}
