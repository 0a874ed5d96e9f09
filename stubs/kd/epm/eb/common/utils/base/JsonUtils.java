/* Stand-in for the sibling module's JSON reader (kd.epm.eb.common.utils.base.JsonUtils): hands on to the Jackson mapper of utils.JSONUtils. */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import kd.epm.eb.common.utils.JSONUtils;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return JSONUtils.getMapper().readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
