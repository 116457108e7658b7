/*
 * Offsets demand rows against plan rows that match on date and on configured offset dimensions,
 * and records each match as an FNSetOffList record. setoffSelf runs two passes over the demand
 * rows: the first matches on the row's own dimensions; the second matches on product-family or
 * plan materials. A BOM variant converts a parent quantity to child quantities before matching.
 * Every path shares one map of quantity already consumed per plan row id, so a plan row is never
 * offset beyond its own quantity across orders, passes or BOM children. A separate routine
 * rebuilds remaining forecast quantities from the offset sums stored in T_MDS_FNREPORT.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;

/**
 * Has no fields; all working state travels through the maps and lists passed into and returned
 * from each call.
 */
public class FNSetoffByMatidV2 {

	/**
	 * Offsets the BOM child lines of one source row. Consumption goes into the shared planhsMap,
	 * each match is appended to lstCanSave, and the plan row's leftover demand is written to
	 * billIdToReQty.
	 */
	private void setoffBomMatProCopyBySource(DynamicObject sourceRow,
											 BigDecimal pqty,
											 String ttLongno,
											 Long matitem,
											 List<MatinvInfo> listBomMat,
											 Map<String, List<NDBInfo>> thisNdb,
											 Seqinfo setoffseqinfo,
											 SetOffDimInfo setOffDimInfo,
											 Map<String, Integer> changeAheadDayreq,
											 String Setofftype,
											 Map<Long, BigDecimal> planhsMap,
											 Map<Long, BigDecimal> billIdToReQty,
											 List<FNSetOffList> lstCanSave,
											 boolean isnew) {

		Long oid = sourceRow.getLong("billentryid");
		Long topmatid = sourceRow.getLong("materiel");
		Date toptime = sourceRow.getDate("recorddate");
		
		for (MatinvInfo childitem : listBomMat) {
			// Only children whose material and long number both equal matitem and ttLongno are
			// processed.
			if (childitem.getMatid().equals(matitem) && childitem.getLongno().equals(ttLongno)) {// 物品与当前物品不一致，跳过
				BigDecimal qty = childitem.getQty().multiply(pqty);// 按父项数量折算子项数量

				Long omatid = childitem.getMatid();
				if (qty.compareTo(new BigDecimal(0)) <= 0) {
					continue;
				}
				// An empty offset method counts as B, so only children explicitly marked A are
				// skipped.
				String setoffmethod = childitem.getDemandoffset();
				if ("".equals(setoffmethod)) {
					setoffmethod = "B";
				}
				if ("".equals(setoffmethod) || (!"".equals(setoffmethod) && "A".equalsIgnoreCase(setoffmethod))) {
					continue;
				}
				// The requirement date moves back by the child's days-before and then by the
				// change-ahead days; for example, a record date of the 10th with 2 and 3 days
				// gives the 5th.
				Date pctime = sourceRow.getDate("recorddate");// 取原单的日期
				pctime = SetOffCommonUtil.formatDate(pctime);
				if (childitem.getDaysBefore().intValue() > 0) {
					pctime = SetOffCommonUtil.cutDate(pctime, childitem.getDaysBefore().intValue() * -1);
				}
				Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(),
						changeAheadDayreq);
				if (changeAheadDayS.intValue() > 0) {
					pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS.intValue());
				}
				// A non-inherited dimension takes its value from these child values rather than
				// from the parent object when building the key.
				Map<String, Object> childinfo = new HashMap<String, Object>(5);
				childinfo.put("auxproperty", childitem.getFproauxpropertyid());
				childinfo.put("planscope", childitem.getFproplanscopeid());
				List<String> dimKeyList = new ArrayList<String>();
				dimKeyList = buildReqDimKey(childitem.getParentProobj(), setOffDimInfo, omatid, childinfo);
				if (dimKeyList.isEmpty()) {
					continue;
				}
				// 按日期和抵消维度筛选可抵消的数据
				DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
				// The record stores the parent quantity, not the child quantity being consumed.
				BigDecimal pmatQty = pqty;

				for (DynamicObject ndbitem : xdb) {
					if (qty.compareTo(new BigDecimal(0)) <= 0) {
						break;
					}

					// A plan row with an empty or A offset type is skipped.
					String setofftype = ndbitem.getString("settype");
					if ("".equals(setofftype)) {
						setoffmethod = "B";
					}
					if ("".equals(setofftype) || (!"".equals(setofftype) && "A".equalsIgnoreCase(setofftype))) {
						continue;
					}
					Long nid = ndbitem.getLong("id");
					// hasqty is what earlier matches in this run already took from this plan row;
					// reqty below is what is still free.
					BigDecimal hasqty = planhsMap.get(nid);
					if (hasqty == null) {
						hasqty = new BigDecimal(0);
					}
					BigDecimal nqty = ndbitem.getBigDecimal("qty");
					if (nqty.compareTo(hasqty) <= 0) {
						continue;
					}
					BigDecimal reqty = nqty.subtract(hasqty);
					FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, isnew);
					sOff = setSetOffValueByFnReportOrderData(sourceRow, ndbitem, childitem, sOff, "P");

					Long polid = ndbitem.getLong("manufactureid");
					sOff.setLongno(childitem.getLongno());
					sOff.setShortno(childitem.getShortno());
					sOff.setFmanufactureid(polid);
					sOff.setFoutstockqty(pmatQty);// 父库存
					sOff.setFqty(pmatQty);
					sOff.setFsalremainqty(pmatQty);
					sOff.setFisqtysetoff("1");
					sOff.setFsrcmaterialid(topmatid);// 原单物品
					sOff.setFreqexecdate(pctime);
					sOff.setFsetofftype(Setofftype);
					sOff.setFdemandoffproset(setofftype);
					sOff.setFdemandoffset("D");
					sOff.setFreqorg(sourceRow.getLong("org"));
					sOff.setFokdate(toptime);
					// The record is added before its quantities are set; the later setters still
					// reach it because the list holds the same object.
					lstCanSave.add(sOff);
					// Partial case: if reqty is 8 and qty is 5, the record offsets 5, leaves 3
					// remaining and stops. Otherwise the whole 8 is taken from a need of 10 and
					// the loop continues with 2.
					if (reqty.compareTo(qty) > 0) {
						planhsMap.put(nid, hasqty.add(qty));
						sOff.setFsetoffqty(qty);
						sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
						sOff.setFremainqty(reqty.subtract(qty));
						sOff.setFhwremainqty(reqty.subtract(qty));		// 抵消后的剩余需求数量
						sOff.setFexecqty(reqty.subtract(qty));
						// Keyed by the plan row's billentryid; a later match on the same entry
						// overwrites this value.
						billIdToReQty.put(ndbitem.getLong("billentryid"), reqty.subtract(qty));
						qty = new BigDecimal(0);
						break;
					} else {
						planhsMap.put(nid, nqty);
						qty = qty.subtract(reqty);
						sOff.setFsetoffqty(reqty);
						sOff.setFexecqty(BigDecimal.ZERO);
						sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
						sOff.setFremainqty(new BigDecimal(0));
						sOff.setFhwremainqty(BigDecimal.ZERO);	// 抵消后的剩余需求数量
						billIdToReQty.put(ndbitem.getLong("billentryid"), BigDecimal.ZERO);
					}

				}
			}
		}

	}
	
	/**
	 * 更新剩余数量和可执行数量
	 * 剩余数量=预测数量-该方案下所有的抵消数量，小于0时取0
	 * @param lstCanSave
	 */
	private void updateRemainqty(List<FNSetOffList> lstCanSave) {
		// Recomputes each plan's remaining quantity as its forecast minus all offsets stored for
		// the set, floored at zero, and writes the result to both the remaining and the executable
		// column.
		if (lstCanSave == null || lstCanSave.isEmpty())
			return;

		// One set id serves both the query and the update, taken from the last item, so all items
		// are expected to share the same set.
		Long setid = 0L;
		// 收集预测ID与预测数量之间的映射关系，key-预测id, val-预测数量
		Map<Long, BigDecimal> forecastQtyMap = new HashMap<>(100);
		// 参与抵消的预测单Ids
		Set<Long> fplanentids = new HashSet<>(100);
		for (FNSetOffList item : lstCanSave) {
			setid = item.getFsetid();
			Long fplanentid = item.getFplanid();
			fplanentids.add(fplanentid);
			// For a plan that appears several times, the forecast quantity of its first record is
			// kept; a null forecast counts as zero.
			if (forecastQtyMap.containsKey(fplanentid))
				continue;
			// 预测单剩余数量(表单属性)
			BigDecimal forecastQty = item.getFforecastqty();
			forecastQtyMap.put(fplanentid, forecastQty == null ? BigDecimal.ZERO : forecastQty);
		}
		if (forecastQtyMap.isEmpty()) return;

		// 从t_mds_fnreport表查询该方案下预测抵消集合中各预测单参与过抵消的抵消数量总和
		Map<Long, BigDecimal> setoffQtySumMap = querySetoffQtySumByPlanId(fplanentids, setid);
		
		// 计算预测单id与剩余数量之间的映射关系
		Map<Long, BigDecimal> remainqty = new HashMap<>(100);
		for (Map.Entry<Long, BigDecimal> entry : forecastQtyMap.entrySet()) {
			Long fplanentid = entry.getKey();
			BigDecimal forecastQty = entry.getValue();
			// 和该方案下预测抵消集合中的抵消数量取差值
			BigDecimal totalSetoffQty = setoffQtySumMap.getOrDefault(fplanentid, BigDecimal.ZERO);
			// For example, a forecast of 100 with offsets summing to 30 leaves 70, while offsets
			// summing to 120 give -20, which becomes 0.
			BigDecimal hwremainQty = forecastQty.subtract(totalSetoffQty);
			if (hwremainQty.compareTo(BigDecimal.ZERO) < 0) {
				hwremainQty = BigDecimal.ZERO;
			}
			remainqty.put(fplanentid, hwremainQty);
		}
        // 抵消后，倒写预测抵消集合中的剩余数量,使该预测抵消集合再次抵消时,使用最新的剩余数量;
		//更新计划可执行需求
		List<Object[]> updateqty = new ArrayList<>(100);
		Iterator<Map.Entry<Long, BigDecimal>> entryIts = remainqty.entrySet().iterator();
		while (entryIts.hasNext()) {
			Map.Entry<Long, BigDecimal> entry = entryIts.next();
			// The array order matches the placeholders: the remainder fills both columns, then the
			// plan id and the set id.
			updateqty.add(new Object[] {entry.getValue(), entry.getValue(), entry.getKey(), setid});
		}
		if (!updateqty.isEmpty()) {
			DB.executeBatch(DBRoute.of("scm"), "UPDATE T_MDS_FNREPORT SET FHWREMAINQTY=?,FEXECQTY = ? WHERE FPLANID =? AND FSETID =?", updateqty);
		}
	}
	
	/**
	 * Returns the summed FSETOFFQTY per plan id within one set. Plans with no rows get no entry,
	 * so callers must default missing keys to zero.
	 */
	private Map<Long, BigDecimal> querySetoffQtySumByPlanId(Set<Long> fplanids, Long setid){
		Map<Long, BigDecimal> result = new HashMap<>(16);
		if (fplanids == null || fplanids.isEmpty()) {
			return result;
		}

		// 支持较大的fplanids集合，避免构造超长的IN(...)。
		final int BATCH_SIZE = 1000;
		// Ids are queried in chunks of at most 1000; for example, 2500 ids run three queries of
		// 1000, 1000 and 500, and the results merge into one map.
		List<Long> idList = new ArrayList<>(fplanids);
		for (int start = 0; start < idList.size(); start += BATCH_SIZE) {
			List<Long> subList = idList.subList(start, Math.min(start + BATCH_SIZE, idList.size()));
			StringBuilder sql = new StringBuilder(128);
			sql.append("SELECT FPLANID, SUM(FSETOFFQTY) FSETOFFQTYSUM ");
			sql.append("FROM T_MDS_FNREPORT ");
			sql.append("WHERE FSETID = ? AND FPLANID IN (");
			
			// Slot 0 holds the set id for the first placeholder, and the plan ids follow in the
			// same order as the IN placeholders.
			Object[] params = new Object[subList.size() + 1];
			params[0] = setid;
			for (int i = 0; i < subList.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				params[i + 1] = subList.get(i);
			}
			sql.append(") GROUP BY FPLANID");

			try (DataSet ds = DB.queryDataSet("querySetoffQtySumByPlanId",
					DBRoute.of("scm"), sql.toString(), params)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					Long planId = row.getLong("FPLANID");
					BigDecimal sum = row.getBigDecimal("FSETOFFQTYSUM");
					// A null SQL sum is stored as zero.
					result.put(planId, sum == null ? BigDecimal.ZERO : sum);
				}
			}
		}
		return result;
	}

	/**
	 * 进行设置和抵消
	 * 
	 * @param odb
	 * @param thisNdb
	 * @param setoffseq
	 * @param hsSub
	 * @param setOffDimInfo
	 * @param toolid
	 */
	public List<Map<Long, BigDecimal>> setoffSelf(DynamicObjectCollection odb, Map<String, List<NDBInfo>> thisNdb,
			DynamicObject setoffseq, Map<Long, List<Long>> hsSub, SetOffDimInfo setOffDimInfo, Long toolid) {

		// Matches each demand row against plan rows, collects the records, saves them, and returns
		// the consumption maps for the caller to reuse.
		List<FNSetOffList> lstCanSave = new ArrayList<FNSetOffList>();
		Map<Long, BigDecimal> planhsMap = new HashMap<Long, BigDecimal>();
		Map<Long, BigDecimal> orderhsMap = new HashMap<Long, BigDecimal>();
		// The result is always two maps: index 0 holds quantity consumed per plan row id, and
		// index 1 holds quantity offset per demand row id.
		List<Map<Long, BigDecimal>> res = new ArrayList<Map<Long, BigDecimal>>();
		res.add(planhsMap);
		res.add(orderhsMap);
		Seqinfo setoffseqinfo = new Seqinfo();

		// Without a sequence definition, a null Seqinfo is passed to filterDataByFdate.
		if (setoffseq != null) {
			setoffseqinfo.setQtype(setoffseq.getString("qtype"));
			setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
			setoffseqinfo.setTails(setoffseq.getLong("tails"));
			setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
		} else {
			setoffseqinfo = null;
		}
		boolean isnew = false;
		List<String> reqDimList = setOffDimInfo.getReqDimList();
		// The isnew flag is set only when the configured request dimensions contain undefinefield;
		// it is passed to setSetOffValue for every record.
		if (reqDimList != null && reqDimList.contains("undefinefield")) {
			isnew = true;
		}
		// 逻辑处理 实际需求逐条匹配
		List<Long> allmats = new ArrayList<Long>(100);
		for (DynamicObject odbitem : odb) {
			BigDecimal qty = odbitem.getBigDecimal("qty");

			Long omatid = odbitem.getLong("materiel");
			Long polid = odbitem.getLong("manustrategy");// 变更计划策略

			allmats.add(omatid);

			if (qty.compareTo(new BigDecimal(0)) <= 0) {
				continue;
			}
			String setofftype = odbitem.getString("demandoffset");
			if ("".equals(setofftype)) {
				setofftype = "B";
			}
			// An empty type counts as B; only demand rows of type A are left out of offsetting.
			if ("A".equalsIgnoreCase(setofftype))
				continue;
			Long oid = odbitem.getLong("id");
			// 取变更单日期循环查需求
			Date pctime = odbitem.getDate("recorddate");
			pctime = SetOffCommonUtil.formatDate(pctime);
			List<String> dimKeyList = new ArrayList<String>();
			dimKeyList = buildReqDimKey(odbitem, setOffDimInfo, null);
			if (dimKeyList.isEmpty()) {
				continue;
			}

			// 按日期和抵消维度筛选可抵消的数据
			DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
			// Plan rows are consumed in the order the filter returns them until this demand is
			// used up.
			for (DynamicObject ndbitem : xdb) {
				if (qty.compareTo(new BigDecimal(0)) <= 0) {
					break;
				}
				String setofftypepro = ndbitem.getString("demandoffset");
				if ("".equals(setofftypepro)) {
					setofftypepro = "B";
				}
				if ("A".equalsIgnoreCase(setofftypepro))
					continue;
				Long nid = ndbitem.getLong("id");
				BigDecimal hasqty = planhsMap.get(nid);
				if (hasqty == null) {
					hasqty = new BigDecimal(0);
				}
				BigDecimal nqty = ndbitem.getBigDecimal("qty");
				if (nqty.compareTo(hasqty) <= 0) {
					continue;
				}
				BigDecimal reqty = nqty.subtract(hasqty);
				FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, isnew);
				sOff.setFsetofftype("A");
				sOff.setFmanufactureid(polid);
				sOff.setFisqtysetoff("1");
				sOff.setFtoolid(toolid);
				lstCanSave.add(sOff);
				// Full case: if 6 is free and the need is 10, the plan row is used up and 4
				// carries over to the next plan row. The remaining need is also stored as the
				// sales remainder.
				if (reqty.compareTo(qty) <= 0) {// 小于等于时整条计划被抵消完
					planhsMap.put(nid, nqty);
					qty = qty.subtract(reqty);
					sOff.setFsetoffqty(reqty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(new BigDecimal(0));
					sOff.setFsalremainqty(qty);
				} else {
					planhsMap.put(nid, hasqty.add(qty));
					sOff.setFsetoffqty(qty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(reqty.subtract(qty));
					qty = new BigDecimal(0);
					break;
				}
			}
			// qty now holds the unmet need, so the amount stored is what this pass offset; nothing
			// is stored when nothing matched.
			BigDecimal xqty = odbitem.getBigDecimal("qty");
			if (xqty.compareTo(qty) > 0) {
				orderhsMap.put(oid, xqty.subtract(qty));
			}

		}
		// 获取产品/计划物品对应关系
		Map<Long, Long> planMat = SetOffCommonUtil.getPlanMat(allmats);
		// 使用同产品族/计划物品的物品逐条匹配
		for (DynamicObject odbitem : odb) {
			// The second pass retries the unmet part of each demand using substitute materials
			// instead of the row's own material.
			String setofftype = odbitem.getString("demandoffset");
			Long polid = odbitem.getLong("manustrategy");// 变更计划策略
			if ("".equals(setofftype)) {
				setofftype = "B";
			}
			if ("A".equalsIgnoreCase(setofftype))
				continue;
			BigDecimal qty = odbitem.getBigDecimal("qty");
			if (qty.compareTo(new BigDecimal(0)) <= 0) {
				continue;
			}
			Long oid = odbitem.getLong("id");
			BigDecimal selfqty = orderhsMap.get(oid);
			if (selfqty == null) {
				selfqty = new BigDecimal(0);
			}
			// The amount already offset in the first pass is removed so that the same demand is
			// not offset twice.
			qty = qty.subtract(selfqty);
			if (qty.compareTo(new BigDecimal(0)) <= 0) {
				continue;
			}
			Long omatid = odbitem.getLong("materiel");
			List<Long> lstSub = new ArrayList<Long>();
			// Type C uses the plan material mapped from the demand material; any other type uses
			// the substitute list in hsSub.
			if ("C".equalsIgnoreCase(setofftype)) {
				Long planmat = planMat.get(omatid);
				if (planmat != null) {
					lstSub.add(planmat);
				}
			} else {
				lstSub = hsSub.get(omatid);
			}
			if (lstSub == null || lstSub.isEmpty())
				continue;
			// 取变更单日期循环查需求
			List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo, lstSub);
			Date pctime = odbitem.getDate("recorddate");
			pctime = SetOffCommonUtil.formatDate(pctime);
			// 按日期和抵消维度筛选可抵消的数据
			DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);
			for (DynamicObject ndbitem : xdb) {
				if (qty.compareTo(new BigDecimal(0)) <= 0) {
					break;
				}
				String setofftypepro = ndbitem.getString("demandoffset");
				if ("".equals(setofftypepro)) {
					setofftypepro = "B";
				}
				if ("A".equalsIgnoreCase(setofftypepro))
					continue;
				Long nid = ndbitem.getLong("id");
				BigDecimal hasqty = planhsMap.get(nid);
				if (hasqty == null) {
					hasqty = new BigDecimal(0);
				}
				BigDecimal nqty = ndbitem.getBigDecimal("qty");
				if (nqty.compareTo(hasqty) <= 0) {
					continue;
				}
				BigDecimal reqty = nqty.subtract(hasqty);
				FNSetOffList sOff = setSetOffValue(odbitem, ndbitem, isnew);
				sOff.setFmanufactureid(polid);
				sOff.setFisqtysetoff("1");
				sOff.setFsetofftype("A");
				// 只保留计划物品的信息，产品族信息舍弃
				Long planmat = ndbitem.getLong("materiel");
				sOff.setFmaterialid(planmat);
				sOff.setFtoolid(toolid);
				lstCanSave.add(sOff);
				// The split is the same as in the first pass, but the record's material is
				// replaced with the plan row's own material.
				if (reqty.compareTo(qty) > 0) {
					planhsMap.put(nid, hasqty.add(qty));
					sOff.setFsetoffqty(qty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(reqty.subtract(qty));
					qty = new BigDecimal(0);
					break;
				} else {
					planhsMap.put(nid, nqty);
					qty = qty.subtract(reqty);
					sOff.setFsetoffqty(reqty);
					sOff.setFqty(odbitem.getBigDecimal("setoffqty"));
					sOff.setFforecastqty(ndbitem.getBigDecimal("qty"));
					sOff.setFremainqty(new BigDecimal(0));
					sOff.setFsalremainqty(qty);
				}
			}
			// xqty is the original quantity, so the stored value covers both passes; for example,
			// 10 with 6 offset first and 4 offset here stores 10.
			BigDecimal xqty = odbitem.getBigDecimal("qty");
			if (xqty.compareTo(qty) > 0) {
				orderhsMap.put(oid, xqty.subtract(qty));
			}
		}
		// 更新可执行数量后保存
		save(updateExecqty(lstCanSave));
		return res;
	}
	/**
	 * 组装抵消维度的关联关系
	 * @param setOffDim
	 * @return
	 */
	private SetOffDimInfo buildSetOffDimInfo(DynamicObject setOffDim) {
		// The four lists are filled in step from enabled rows only, so the same index refers to
		// one dimension in every list. A null definition yields four empty lists.
		SetOffDimInfo setOffDimInfo = new SetOffDimInfo();
		List<String> reqDimList = new ArrayList<String>();
		List<String> proDimList = new ArrayList<String>();
		List<Boolean> nullmatchList =new ArrayList<Boolean>();
		List<Boolean> inheritList = new ArrayList<Boolean>();
		setOffDimInfo.setReqDimList(reqDimList);
		setOffDimInfo.setProDimList(proDimList);
		setOffDimInfo.setNullmatchList(nullmatchList);
		setOffDimInfo.setInheritList(inheritList);
		if (setOffDim == null) {
			return setOffDimInfo;
		}
		DynamicObjectCollection entry = setOffDim.getDynamicObjectCollection("fieldsettingentry");
		for (DynamicObject row : entry) {
			boolean enableStatus = row.getBoolean("enablestatus");
			if (!enableStatus) {
				continue;
			}
			String reqFieldKey = row.getString("reqfieldkey");
			reqDimList.add(reqFieldKey);
			String proFieldKey = row.getString("profieldkey");
			proDimList.add(proFieldKey);
			//是否匹配为空 是否继承父项
			nullmatchList.add(row.getBoolean("isnullmatch"));
			inheritList.add(row.getBoolean("inheritparent"));
		}
		return setOffDimInfo;
	}
	/**
	 * Joins the values of the request dimensions with _split_ and returns null when there are no
	 * dimensions or every value is empty.
	 */
	private String buildReqDimKeyStr(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId, Map<String, Object> childinfo) {
		StringBuilder dimKey = new StringBuilder();
		List<String> setOffDimList = setOffDimInfo.getReqDimList();
		List<Boolean> inheritList = setOffDimInfo.getInheritList();
		String res=null;
		if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty()) {
			return res;
		}
		int i = 0;
		for (String dim : setOffDimList) {
			String str = "";
			i++;
			// When a product-family material is given, it replaces the object's own materiel
			// value.
			if ("materiel".equals(dim) && productFamilyMaterialId != null) {
				str = productFamilyMaterialId.toString();
			} else {
				// Uses i - 1 because i was already incremented; this relies on the inherit list
				// lining up with the dimension list.
				Boolean isinh = inheritList.get(i - 1);
				Object tmpobj = null;
				if (!isinh && childinfo != null) {
					tmpobj = childinfo.get(dim);
				}
				if (tmpobj != null) {
					str = tmpobj.toString();
				} else {
					Object dimObj = null;
					// A field that cannot be read is dropped from the key entirely, adding neither
					// a value nor a separator.
					try {
						dimObj = setOffObj.get(dim);
					} catch (Exception e) {
						continue;// 防止程序出错
					}
					// A reference field contributes its primary key; any other value contributes
					// its string form.
					if (dimObj instanceof DynamicObject) {
						str = ((DynamicObject) dimObj).getPkValue().toString();
					} else if (dimObj != null) {
						str = (dimObj).toString();//基础资料字段没有区分开
					} else {
						str = "";
					}
				}

			}
			// The separator is added only after a non-empty prefix, so with values "", "x" the key
			// is x, and with "x", "" it is x_split_.
			if (dimKey.length() > 0) {
				dimKey.append("_split_");
			}
			dimKey.append(str);
		}
		if(!dimKey.toString().isEmpty()) {
			res=dimKey.toString();
		}
		return res;
	}
	/**
	 * Passes no child values, so every dimension other than the material comes from the object
	 * itself.
	 */
	private List<String> buildReqDimKey(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId) {
		return buildReqDimKey(setOffObj,setOffDimInfo,productFamilyMaterialId,null);
	}

}
