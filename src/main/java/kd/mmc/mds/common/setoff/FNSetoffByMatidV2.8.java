/*
 * Matches BOM child-level demand from order rows against dated supply plan rows, and traces parent
 * chains through per-order BOM lists. setoffBomMatReqItem works out what a child still needs,
 * moves its required date earlier and pulls candidate plan rows. It then emits one setoff record
 * for each plan it draws from. Three maps are shared, mutable state across calls. planhsMap holds
 * how much of each plan id is already used. ReqUseQty holds demand already met, keyed by order
 * entry id, two semicolons and long number. setBomChildUseQty pushes each setoff down to
 * descendant keys, so later calls for those children ask for less.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;

public class FNSetoffByMatidV2 {
	/**
	 * Walks up the parent chain from firstParentmatid and returns true only if topmatid is reached
	 * before any material on the way that has its own row in prodb. The topmatid check comes
	 * first, so a first parent equal to topmatid gives true even if that material has a row. A
	 * repeated material or a missing parent gives false.
	 */
	private boolean isDirectOrNearestExistingParent(Long firstParentmatid, Long topmatid,
			List<MatinvInfo> listBomMat, DynamicObjectCollection prodb) {
		Set<Long> visited = new HashSet<>(8);
		Long parentId = firstParentmatid;
		while (parentId != null) {
			if (parentId.equals(topmatid)) {
				return true;
			}
			if (!visited.add(parentId)) {
				return false;
			}
			if (matExistsAsIndependentRow(parentId, prodb)) {
				return false;
			}
			parentId = findParentmatidByMatid(listBomMat, parentId);
		}
		return false;
	}

	/**
	 * 判断物料是否作为独立行存在于 prodb 中
	 */
	private boolean matExistsAsIndependentRow(Long matid, DynamicObjectCollection prodb) {
		if (matid == null) {
			return false;
		}
		for (DynamicObject row : prodb) {
			// Any row with this material counts, whatever its date.
			Long rowTopmatid = row.getLong("materiel");
			if (matid.equals(rowTopmatid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 在 listBomMat 中查找 matid 的直接上级 parentmatid
	 */
	private Long findParentmatidByMatid(List<MatinvInfo> listBomMat, Long matid) {
		if (matid == null || listBomMat == null) {
			return null;
		}
		// The first entry for matid wins, so later duplicates in the list are ignored.
		for (MatinvInfo item : listBomMat) {
			if (matid.equals(item.getMatid())) {
				return item.getParentmatid();
			}
		}
		return null;
	}

	/**
	 * 查找物料在当前期间的直接父级订单行（支持跨层穿透）。
	 * 从 targetMatid 向上逐层查找其父级，直到找到订单行或确定无父级为止。
	 *
	 * @param targetMatid 目标物料ID
	 * @param targetDate  当前期间日期
	 * @param prodb       订单行
	 * @param BomMat      BOM 数据（订单分录ID -> BOM 子项列表）
	 * @return 目标物料直接/中间父级对应的订单行，未匹配时返回 null
	 */
	private DynamicObject findDirectParentRow(Long targetMatid, Date targetDate,
											   DynamicObjectCollection prodb,
											   Map<Long, List<MatinvInfo>> BomMat) {
		if (targetMatid == null) {
			return null;
		}
		// Dates are normalized here and for each candidate, so rows compare by formatDate's
		// result. A null target date turns off the period filter in both helpers.
		Date formatTargetDate = targetDate == null ? null : SetOffCommonUtil.formatDate(targetDate);
		Set<Long> visited = new HashSet<>(8);

		Long currentMatid = targetMatid;
		while (currentMatid != null) {
			// A material seen twice means the BOM links form a cycle, so the walk stops with null.
			if (!visited.add(currentMatid)) {
				return null;
			}
			// 在 BomMat 中查找 currentMatid 的 parentmatid
			Long parentId = findParentmatidInPeriod(currentMatid, formatTargetDate, prodb, BomMat);
			if (parentId == null) {
				return null;
			}
			// 在 prodb 中查找该父级对应的订单行
			DynamicObject candidateRow = findRowByTopmatidInPeriod(parentId, formatTargetDate, prodb);
			if (candidateRow != null) {
				return candidateRow;
			}
			// 未找到该父级对应的订单行，继续向上穿透
			currentMatid = parentId;
		}
		return null;
	}

	/**
	 * 在 BomMat 中查找 matid 的 parentmatid（同一期间）。
	 */
	private Long findParentmatidInPeriod(Long matid, Date formatTargetDate,
										  DynamicObjectCollection prodb,
										  Map<Long, List<MatinvInfo>> BomMat) {
		for (DynamicObject candidate : prodb) {
			if (formatTargetDate != null) {
				Date candidateDate = candidate.getDate("recorddate");
				if (candidateDate == null || !formatTargetDate.equals(SetOffCommonUtil.formatDate(candidateDate))) {
					continue;
				}
			}
			// BOM lists are keyed by order entry id. The first same-period row whose list knows
			// matid decides the parent, so prodb order matters when lists disagree.
			Long candidateOid = candidate.getLong("billentryid");
			List<MatinvInfo> candidateListBomMat = BomMat.get(candidateOid);
			if (candidateListBomMat == null || candidateListBomMat.isEmpty()) {
				continue;
			}
			Long parentId = findParentmatidByMatid(candidateListBomMat, matid);
			if (parentId != null) {
				return parentId;
			}
		}
		return null;
	}

	/**
	 * 在当前期间内，在 prodb 中查找物料自身作为独立订单行（materiel == matid）。
	 */
	private DynamicObject findRowByTopmatidInPeriod(Long matid, Date formatTargetDate,
													 DynamicObjectCollection prodb) {
		if (matid == null) {
			return null;
		}
		for (DynamicObject candidate : prodb) {
			if (formatTargetDate != null) {
				Date candidateDate = candidate.getDate("recorddate");
				if (candidateDate == null || !formatTargetDate.equals(SetOffCommonUtil.formatDate(candidateDate))) {
					continue;
				}
			}
			Long candidateTopmatid = candidate.getLong("materiel");
			if (matid.equals(candidateTopmatid)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * 产品阶需求结转到BOM子项阶
	 */
	private List<FNSetOffList> setoffBomMatReqItem(MatinvInfo childitem, Map<Long, List<MatinvInfo>> BomMat,
			DynamicObject odbitem, Map<String, List<NDBInfo>> thisNdb, Map<Long, BigDecimal> planhsMap,
			Seqinfo setoffseqinfo, SetOffDimInfo setOffDimInfo, Map<String, Integer> changeAheadDayreq,
			Map<String, BigDecimal> ReqUseQty, DynamicObject reqRecord) {
		List<FNSetOffList> lstCanSave = new ArrayList<>();
		BigDecimal pqty = odbitem.getBigDecimal("qty");
		// 子项需求数量
		BigDecimal qty = pqty.multiply(childitem.getQty());

		Long oid = odbitem.getLong("billentryid");
		StringBuilder skey = new StringBuilder();
		skey.append(oid);
		skey.append(";;");
		skey.append(childitem.getLongno());
		// This key may already hold amounts pushed down from an ancestor. Example: order qty 10
		// times child qty 2 gives 20; minus 5 already used, 15 is left. Zero or less returns an
		// empty list.
		BigDecimal thisuseqty = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
		qty = qty.subtract(thisuseqty);
		if (qty.compareTo(BigDecimal.ZERO) <= 0) {
			return lstCanSave;
		}

		// topmat holds the order entry id, the same value as oid, and is stored as the source
		// material id on every record.
		Long topmat = odbitem.getLong("billentryid");
		// 订单对应的BOM子项列表
		List<MatinvInfo> listBomMat = BomMat.get(oid);
		Long omatid = childitem.getMatid();
		Date pctime = odbitem.getDate("recorddate");
		pctime = SetOffCommonUtil.formatDate(pctime);
		// The required date moves earlier by the item's lead days and then by any change-ahead
		// days, each only when positive. For example, 3 and 2 days move the order date back 5
		// days.
		if (childitem.getDaysBefore().intValue() > 0) {
			pctime = SetOffCommonUtil.cutDate(pctime, -1 * childitem.getDaysBefore().intValue());
		}
		// 按变更提前天数调整需求日期
		Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
		if (changeAheadDayS.intValue() > 0) {
			pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS.intValue());
		}
		// 构建子项维度键
		List<String> dimKeyList = new ArrayList<String>();
		Map<String, Object> childinfo = new HashMap<>(5);
		childinfo.put("auxproperty", childitem.getFauxpropertyid());
		childinfo.put("planscope", childitem.getFplanscopeid());

		dimKeyList = buildReqDimKey(reqRecord, setOffDimInfo, omatid, childinfo);
		if (dimKeyList.isEmpty()) {
			// 无维度键时直接返回
			return lstCanSave;
		}

		// Candidate plan rows come from filterDataByFdate using the adjusted date and the
		// dimension keys, and they are used up in the order it returns them.
		DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb, setoffseqinfo);

		BigDecimal pmatQty = pqty;
		for (DynamicObject ndbitem : xdb) {

			if (qty.compareTo(new BigDecimal(0)) <= 0) {
				break;
			}

			String setoffmethod = ndbitem.getString("settype");
			// A blank settype counts as method B, and plans with method A are never drawn from.
			if ("".equals(setoffmethod)) {
				setoffmethod = "B";
			}
			if ("".equals(setoffmethod)) {
				// 不需要计划，直接进入下一条记录
				continue;
			}
			if ("A".equalsIgnoreCase(setoffmethod)) {
				continue;
			}

			Long nid = ndbitem.getLong("id");
			// planhsMap is shared across calls, so a plan already drawn on by an earlier order or
			// child offers only nqty minus the stored amount.
			BigDecimal hasqty = planhsMap.get(nid);
			if (hasqty == null) {
				hasqty = new BigDecimal(0);
			}

			// 当前计划数
			BigDecimal nqty = ndbitem.getBigDecimal("qty");
			if (nqty.compareTo(hasqty) <= 0) {
				// 该条计划数已匹配
				continue;
			}
			// 有效剩余可供应的数量
			BigDecimal reqty = nqty.subtract(hasqty);

			FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, false);

			sOff = setSetOffValueByFnReportOrderData(odbitem, ndbitem, childitem, sOff, "R");

			Long polid = ndbitem.getLong("manufactureid");
			sOff.setLongno(childitem.getLongno());
			sOff.setShortno(childitem.getShortno());
			sOff.setFmanufactureid(polid);

			// These three fields carry the parent order quantity, not the child's; the setoff
			// quantity and remainders are set below.
			sOff.setFoutstockqty(pmatQty);
			sOff.setFqty(pmatQty);
			sOff.setFsalremainqty(pmatQty);
			sOff.setFisqtysetoff("1");
			sOff.setFsrcmaterialid(topmat);
			sOff.setFreqexecdate(pctime);
			sOff.setFsetofftype("A");
			sOff.setFdemandoffproset(setoffmethod);
			sOff.setFdemandoffset("D");
			sOff.setFokdate(pctime);

			lstCanSave.add(sOff);

			// 记录子项的需求信息
			BigDecimal orDefault = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);

			// 判断当前计划需求数量和子项的需求数量
			if (reqty.compareTo(qty) <= 0) {
				// Here the plan is fully used. Example: 15 needed against a plan of 30 with 20
				// used gives reqty 10. So 10 is set off, the plan is marked 30, and 5 is still
				// needed from the next plan.
				hasqty = nqty;
				planhsMap.put(nid, hasqty);
				qty = qty.subtract(reqty);
				sOff.setFsetoffqty(reqty);// 结转数量 = 计划剩余可供数量
				sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
				sOff.setFremainqty(new BigDecimal(0));// 剩余数量 = 0
				sOff.setFhwremainqty(BigDecimal.ZERO);
				sOff.setFexecqty(BigDecimal.ZERO);// 执行数量 = 0

				if (sOff.getFsetoffqty().compareTo(BigDecimal.ZERO) > 0) {
					// Recording the setoff and pushing it to descendants stops later child calls
					// from asking for material already covered at this level.
					ReqUseQty.put(skey.toString(), orDefault.add(sOff.getFsetoffqty()));
					// 根据ReqUseQty更新下层子项的用量代表需求量的消耗
					setBomChildUseQty(ReqUseQty, listBomMat, 0, oid, childitem.getMatid(), childitem.getLongno(),
							sOff.getFsetoffqty());
				}
			} else {
				// Here the plan covers the rest. Example: 5 needed against reqty 8 sets off 5,
				// leaves 3 on the plan, and ends the loop.
				hasqty = hasqty.add(qty);
				planhsMap.put(nid, hasqty);
				sOff.setFsetoffqty(qty);// 结转数量 = 子项剩余需求数量
				sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
				sOff.setFremainqty(reqty.subtract(qty));// 剩余数量 = 计划剩余数量 - 结转量
				sOff.setFhwremainqty(reqty.subtract(qty));
				sOff.setFexecqty(reqty.subtract(qty));
				qty = new BigDecimal(0);

				if (sOff.getFsetoffqty().compareTo(BigDecimal.ZERO) > 0) {
					ReqUseQty.put(skey.toString(), orDefault.add(sOff.getFsetoffqty()));
					// 根据ReqUseQty更新下层子项的用量代表需求量的消耗
					setBomChildUseQty(ReqUseQty, listBomMat, 0, oid, childitem.getMatid(), childitem.getLongno(),
							sOff.getFsetoffqty());
				}
				break;
			}
		}

		return lstCanSave;
	}

	/**
	 * 根据ReqUseQty更新下层子项的用量代表需求量的消耗
	 */
	private void setBomChildUseQty(Map<String, BigDecimal> ReqUseQty, List<MatinvInfo> listBomMat, Integer index,
			Long oid, Long Matid, String Longno, BigDecimal useqty) {
		// Only depths 0 through 10 are processed, so at most eleven levels below the starting item
		// are updated.
		if (index.intValue() <= 10) {// 限制递归深度
			for (MatinvInfo childitem : listBomMat) {
				// A child matches when its parent material is Matid and its long number contains
				// the parent's long number, which keeps the update on this branch.
				if (childitem.getParentmatid().equals(Matid) && childitem.getLongno().indexOf(Longno) >= 0) {
					StringBuilder skey = new StringBuilder();
					skey.append(oid);
					skey.append(";;");
					skey.append(childitem.getLongno());
					// The amount converts by usefz over usefm, rounded half up to two places.
					// Division is skipped when the product or usefm is not positive. Example: 5
					// times 3 over 2 gives 7.50.
					BigDecimal thisqty = useqty.multiply(childitem.getUsefz());
					if (thisqty.compareTo(BigDecimal.ZERO) > 0) {
						if (childitem.getUsefm().compareTo(BigDecimal.ZERO) > 0) {
							thisqty = thisqty.divide(childitem.getUsefm(), 2, RoundingMode.HALF_UP);
						}
					}
					BigDecimal orDefault = ReqUseQty.getOrDefault(skey.toString(), BigDecimal.ZERO);
					// Amounts add to what is stored, so repeated setoffs add up, and the converted
					// amount is passed to the next level.
					ReqUseQty.put(skey.toString(), orDefault.add(thisqty));
					Integer level = index.intValue() + 1;
					setBomChildUseQty(ReqUseQty, listBomMat, level, oid, childitem.getMatid(), childitem.getLongno(),
							thisqty);
				}
			}
		}
	}

}
