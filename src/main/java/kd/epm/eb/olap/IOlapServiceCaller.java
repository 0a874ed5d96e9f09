package kd.epm.eb.olap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;

import org.jetbrains.annotations.NotNull;

/**
 * olap服务调用接口
 */
public interface IOlapServiceCaller {

    /**
     * 数据保存
     */
    CubeDataResult save(@NotNull IKDOlapRequest request);

    /**
     * 数据保存
     */
    CubeDataResult save(Long cubeId, SaveCommandInfo commandInfo, CellSet cellSet, Long modifierId, Long busModelId, Long datasetId);

    /**
     * 数据保存
     */
    CubeDataResult saveByAdd(@NotNull IKDOlapRequest request);

    /**
     * 数据查询
     */
    List<IKDCell> query(@NotNull IKDOlapRequest request);

    /**
     * 数据查询
     */
    List<IKDCell> queryByRead(@NotNull IKDOlapRequest request);

    /**
     * 数据查询
     */
    Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo commandInfo);

    /**
     * 数据查询
     */
    List<IKDCell> get(@NotNull IKDOlapRequest request);

    /**
     * 浮动维度数据查询
     */
    Map<String, List<List<FloatValue>>> floatData(@NotNull IKDOlapRequest request);

    /**
     * 功能执行
     */
    void execute(@NotNull IKDOlapRequest request);

    /**
     * 钻取
     */
    Map<MembersKey, Object[]> drill(@NotNull IKDOlapRequest request);

    /**
     * 是否存在维度 且 存在数据
     *
     * @param cubeId      体系id
     * @param dimNumber   维度编码
     * @param memberIdSet 维度成员id集合
     */
    boolean existData(Long cubeId, String dimNumber, Set<Long> memberIdSet);

}
