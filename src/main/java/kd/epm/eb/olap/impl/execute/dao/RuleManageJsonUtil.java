/*
 * Converts rule data between objects and text. Jackson handles whole objects and maps of condition
 * lists. The platform SerializationUtils handles condition lists and referenced dimension members
 * as JSON lists. The dimension info collection uses a hand-built backtick-separated format.
 * Failures in writeValueAsString, getConditionList and getConditions are rethrown as
 * KDBizException with a localized message carrying the cause's text. getDyInfoCollection reads
 * what writeInfoAsString(DynamicInfoCollection) writes, so the two formats must change together.
 */
package kd.epm.eb.olap.impl.execute.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.utils.StringUtils;

public class RuleManageJsonUtil {
	/**
	 * A single shared mapper for every Jackson call here; unknown JSON properties are skipped
	 * instead of failing the read.
	 */
	public static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String writeValueAsString(Object obj) {
        // Null is rejected outright rather than being written out as a JSON null.
        if (obj == null) {
            throw new KDBizException("object is empty");
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadResFormat("规则对象序列化失败%1", "RuleManageJsonUtil_0", "epm-eb-olap", e.getMessage()));
        }
    }

    public static List<FormulaCondition> getConditionList(String text){
    	// Null or empty text gives an immutable empty list, while getConditions returns null for
    	// the same input, so callers of the two differ.
    	if (StringUtils.isEmpty(text)) {
			return Collections.emptyList();
		}
    	try {
			return SerializationUtils.fromJsonStringToList(text, FormulaCondition.class);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败%1", "RuleManageJsonUtil_1", "epm-eb-olap", e.getMessage()));
		}
    }
    
    public static Map<String, List<FormulaCondition>> getConditions(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // The anonymous TypeReference keeps the generic type, so map values come back as
            // FormulaCondition lists rather than plain maps.
            return objectMapper.readValue(text, new TypeReference<HashMap<String, List<FormulaCondition>>>() {
            });
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败%1", "RuleManageJsonUtil_1", "epm-eb-olap", e.getMessage()));
        }
    }

    /**
     * 获取维度动态信息集合
     * 
     * @param text 维度动态信息
     */
    public static DynamicInfoCollection getDyInfoCollection(String text) {
    	if (text == null || text.isEmpty()) {
			return null;
		}
    	
    	// Each record was written as a List.toString form followed by a backtick, e.g. "[1, a,
    	// b]`[2, c, d]`". split drops the trailing empty piece, which gives two parts.
    	String[] parts = text.split("`");
    	// 维度动态信息_集合
		DynamicInfoCollection infoColl = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息", "RuleManageJsonUtil_2", "epm-eb-formplugin", new Object[0]),
				new String[] { "id", "number", "longnumber", "name","dimNum", "shortnumber", "datasetnumber"});
    	
    	for (String item : parts) {
    		// Strips the surrounding brackets; the round trip holds only while no value contains a
    		// backtick or ", ".
    		item = item.substring(1,item.length()-1);

    		String[] fields = item.split(", ");
    		infoColl.addInfo((Object[])fields);
		}
    	return infoColl;
    }
    
    /**
     * 获取参与维度的成员信息
     * 
     * @param text 参与维度的成员
     */
    public static FormulaMemberPojo getRefDimMembers(String text) {
    	if (text == null || text.isEmpty()) {
			return null;
		}
    	FormulaMemberPojo formulaMemberPojo = new FormulaMemberPojo(null);
    	// Unlike getConditionList, parse errors here are not wrapped and propagate as thrown.
    	List<DimMemberPojo> refMembs = SerializationUtils.fromJsonStringToList(text, DimMemberPojo.class);
    	formulaMemberPojo.getRefDimMembers().addAll(refMembs);
    	return formulaMemberPojo;
    }
    
    /**
     * 维度动态信息集合转换为字符串
     */
    public static String writeInfoAsString(DynamicInfoCollection obj) {
        if (obj == null) {
            throw new KDBizException("info is empty");
        }

        StringBuilder buffer = new StringBuilder(128);
    	List<InfoObject> info = obj.getValues();
    	for ( InfoObject infoObject : info ) {
    		List<Object> values = infoObject.getValues();
    		// List.toString gives "[v1, v2, ...]", and a null value is written as "null", which
    		// reads back as the string "null".
    		buffer.append(values);
    		// The separator is appended after every record, including the last.
    		buffer.append('`');
    	}
		return buffer.toString();
    }
    
    /**
     * 参与维度的成员信息转换为json串
     */
    public static String writeInfoAsString(FormulaMemberPojo obj) {
        if (obj == null) {
            throw new KDBizException("info is empty");
        }
        // Only the member list is written; getRefDimMembers rebuilds the wrapper with a null
        // constructor argument when reading it back.
        return SerializationUtils.toJsonString(obj.getRefDimMembers());
    }
}
