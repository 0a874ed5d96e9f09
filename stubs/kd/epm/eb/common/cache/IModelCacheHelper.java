/* Stand-in for the sibling module's model cache API (kd.epm.eb.common.cache.IModelCacheHelper); implemented by cache.impl.SeedModelCache. */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    /** All dimensions of the model, by seq. */
    List<Dimension> getDimensionList();

    /** The dataset's dimensions in its order (all of the model's when the dataset names none). */
    List<Dimension> getDimensionList(Long datasetId);

    List<Dimension> getDimensionListByBusModel(Long busModelId);

    Map<String, Dimension> getDimensionMap(Long datasetId);

    String[] getDimensionNums(Long datasetId);

    /** Dimension (short number when byShortNumber) to its position among the model's dimensions. */
    Map<String, Integer> getDimIndexMap(boolean byShortNumber);

    Map<String, Integer> getDimIndexMap(Long datasetId, boolean byShortNumber);

    Member getMember(String dimNumber, String number);

    Member getMember(String dimNumber, Long memberId);

    Member getMember(String dimNumber, Long viewId, String number);

    /** The members of a range (RangeEnum index) around a member of the view (or dimension). */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    List<Member> getMembers(String dimNumber);

    List<Member> getMembers(Long viewId, String dimNumber);

    List<Member> getMembers(String dimNumber, Set<String> numbers);

    /** Ancestors in the view (or dimension) tree, nearest first; with includeSelf the member itself first. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    List<Member> getDetailChildren(Member member);

    List<String> getLeafOfNumbers(Member member);

    /** Members on the level of from, in tree order, from from to to. */
    List<Member> getMemberBetween(String dimNumber, String from, String to, boolean inclusive);

    /** The member offset places away on the same level (in tree order), or null. */
    Member getMemberOffset(String dimNumber, String number, int offset);

    Long getBusModelByDataSet(Long datasetId);

    String getDataSetNumberByDataSet(Long datasetId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    Map<String, Long> getViewsByBusModel(Long busModelId);

    void logModelVersion();
}
