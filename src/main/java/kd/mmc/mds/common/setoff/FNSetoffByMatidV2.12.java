/*
 * Selects and orders forecast rows for a first linked period, clears a version's setoff records,
 * builds report rows for unmatched forecasts and orders, recomputes execution and remaining
 * quantities, and queries provider records. filterDataByFdate returns, for each dimension key, the
 * forecast item objects in the order they should be consumed. CreateRemainPlan and
 * CreateRemainOrder turn matched quantity maps into FNSetOffList rows and pass them to save, which
 * hands them to SetOffCommonUtil.SaveFNREPORT. updateExecqty rewrites quantities on a list of such
 * rows and keeps the list order. The class has no fields, so methods share state only through
 * their arguments and the database.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;

/**
 * 按物料关联预测计划的处理类
 */
public class FNSetoffByMatidV2  {

	/**
	 * Builds one combined collection across all dimension keys, in dimKeyList order. Each key's
	 * NDBInfo list is scanned in several passes, and each pass breaks once a reDate passes the
	 * window end, so every list must be sorted ascending by reDate. Returns an empty collection
	 * when thisNdb is empty, and skips keys with no list.
	 */
	private DynamicObjectCollection filterDataByFdate(
			Date curPerioddate,
			List<String> dimKeyList,
			Map<String, List<NDBInfo>> thisNdb,
			Seqinfo setoffseq
	) {
		DynamicObjectCollection resdb = new DynamicObjectCollection();
		if (thisNdb.isEmpty()) {
			return resdb;
		}
		// With no setoffseq, ordertype and qtype both default to "B" and the window spans 10000
		// days on each side of the period.
		String ordertype = "B";//下达类型  C-提前下达，D-延迟下达
		String qtype = "B";//时间类型
		Long aheads = -10000L;//上下提前天数
		Long tails = 10000L;//上下延迟天数
		if (setoffseq != null) {
			qtype = setoffseq.getQtype();
			// aheads is negated so that cutDate moves backward; for example, getAheads() of 3
			// becomes -3.
			aheads = setoffseq.getAheads() * -1L;
			tails = setoffseq.getTails();
			ordertype = setoffseq.getOrdertype();
		}
		Date curxdate = SetOffCommonUtil.formatDate(new Date());//当前日期
		Date xdate = SetOffCommonUtil.formatDate(curPerioddate);//第一关联期
		// For week type the offsets count weeks. aheads of -2 becomes -14 days, and tails of 1
		// becomes 13 days, because the extra 6 reaches to the end of the last week. Both reference
		// dates are then moved to their week's Monday.
		if ("A".equals(qtype)) {//时间类型是周
			aheads *= 7;
			tails = tails * 7 + 6;
			//周转换为周一日期
			curxdate = SetOffCommonUtil.getDateWeekMonday(new Date(), 2);
			xdate = SetOffCommonUtil.getDateWeekMonday(curPerioddate, 2);
		} else if ("C".equals(qtype)) {//月
			//月天数处理
			Date monthFirstDate = SetOffCommonUtil.getStarDate(curxdate, qtype);
			// For month type the month offsets become day counts by stepping from the first day of
			// the current month and counting the days between.
			Date aheadsEndDate = SetOffCommonUtil.calculateEndDate(monthFirstDate, qtype, aheads.intValue());
			Date tailsEndDate = SetOffCommonUtil.calculateEndDate(monthFirstDate, qtype, tails.intValue());
			aheads = SetOffCommonUtil.daysBetween(monthFirstDate, aheadsEndDate);
			tails = SetOffCommonUtil.daysBetween(monthFirstDate, tailsEndDate);
			//月转换为月首日期
			xdate = SetOffCommonUtil.getStarDate(curPerioddate, qtype);
		}
			// Every ordertype branch below replaces at least one of these dates.
			Date sDate = curPerioddate;//起始日期
			Date eDate = curPerioddate;//截至日期
			// For ordertypes A, B and E the window runs from xdate plus aheads to xdate plus
			// tails. If the window ends before today, curxdate is pulled back to eDate, so later
			// "up to today" ranges stay inside the window.
			if ("A".equals(ordertype) || "B".equals(ordertype) || "E".equals(ordertype)) {//舍弃规则：均衡和拉动型，获取起始区间、截止区间
				sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
				eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
				if ("C".equals(qtype)) {//月
					sDate = SetOffCommonUtil.calculateEndDate(xdate, "A", aheads.intValue());
					eDate = SetOffCommonUtil.calculateEndDate(xdate, "A", tails.intValue());
				}
				if (eDate.before(curxdate)) {
					// 截止日期小于当前日期则取截止日期
					curxdate = eDate;
				}
			} else if ("C".equals(ordertype) || "F".equals(ordertype)) {//提前
				if (xdate.before(curxdate)) {
					//如果xdate小于当前日期，则以xdate为基准，否则以当前日期为基准
					curxdate = xdate;
				}
				sDate = SetOffCommonUtil.cutDate(xdate, aheads.intValue());
				if ("C".equals(qtype)) {//月
					sDate = SetOffCommonUtil.calculateEndDate(xdate, qtype, aheads.intValue());
				}
				eDate = curxdate;
			} else {//滞后
				sDate = xdate;
				eDate = SetOffCommonUtil.cutDate(xdate, tails.intValue());
				if ("C".equals(qtype)) {//月
					eDate = SetOffCommonUtil.calculateEndDate(xdate, qtype, tails.intValue());
				}
			}
			// index is a row's position in xxdb and must be reset to 0 before each pass so
			// positions line up. addlst holds the positions already emitted, so later passes skip
			// them.
			for (String dimKey : dimKeyList) {
				//计数器,标识排序部分已加入列表
				Long index = 0L;
				Set<Long> addlst = new HashSet<>();
				List<NDBInfo> xxdb = thisNdb.get(dimKey);
				if (xxdb == null) {
					continue;
				}
				// Except for ordertypes E and F, rows dated inside the first period come first.
				// For week type that is its seven days, for month type its calendar month, and for
				// day type the same day.
				if (!"E".equals(ordertype) && !"F".equals(ordertype)) {
					//---是否相等
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();//提料日期
						//时间类型是周/月的情况，如果提料日期在第一关联期所在的周/月，加入列表
						if ("A".equals(qtype)) {
							if (SetOffCommonUtil.isInAreaDate(xdate, SetOffCommonUtil.cutDate(xdate, 6), brkdate)) {
								resdb.add(obj.getItemobj());
								addlst.add(index);
							}
						} else if ("C".equals(qtype)) {
							// The month's last day is one day before the next month's start.
							if (SetOffCommonUtil.isInAreaDate(xdate, subOneDay(SetOffCommonUtil.calculateEndDate(xdate, "C", 1)), brkdate)) {
								resdb.add(obj.getItemobj());
								addlst.add(index);
							}
						} else {//时间类型为日 提料日期晚于第一关联期
							if (SetOffCommonUtil.isSameDate(xdate, brkdate)) {
								resdb.add(obj.getItemobj());
								addlst.add(index);
							}
						}
						//如果时间类型是周/月，且提料日期晚于第一关联周所在日期/所在月首的下一月首，结束--------->保证取数区间在第一关联期附近
						if ("A".equals(qtype)) {
							// Rows after the first period can't match, so the scan stops there.
							if (brkdate.compareTo(SetOffCommonUtil.cutDate(xdate, 6)) > 0) {
								break;
							}
						} else if ("C".equals(qtype)) {
							if (brkdate.compareTo(subOneDay(SetOffCommonUtil.calculateEndDate(xdate, "C", 1))) > 0) {
								break;
							}
						} else {//如果时间类型为日，且提料日期晚于第一关联期
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
						}
						index++;
					}
				}
				// Output order for type A: first-period rows, then rows from xdate to eDate, then
				// rows from sDate up to curxdate, then rows between curxdate and xdate.
				if ("A".equals(ordertype)) {// 均衡型
					//从后向前排序，均衡型：Tm>Dm,1<m<K
					// 将提料日期在起始区间和截止区间的物料按行号顺序排列
					index = 0L;
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							// addlst.add returns false for a position already present, so checking
							// and recording take one call.
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}
					index = 0L;
					//提料日期在起始和第一关联期的物料 按行号顺序排列--
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						// For month type curxdate is reset to today on each row, which replaces
						// the earlier clamp to eDate.
						if ("C".equals(qtype)) { //月要跟着当前日期改变
							curxdate = SetOffCommonUtil.formatDate(new Date());
						}
						if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}
					//提料日期在在第一关联期和当前日期的物料 按行号顺序排列++
					if (curxdate.before(xdate)) {
						int insertindex = resdb.size();
						index = 0L;
						for (NDBInfo obj : xxdb) {
							Date brkdate = obj.getReDate();
							if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdate)) {
								//排重且结束时间>=起始时间，再插入数据中部
								if (!addlst.contains(index) && !brkdate.before(sDate)) {
									resdb.add(insertindex, obj.getItemobj());
								}
							}
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
							index++;
						}
					}
				} else if ("D".equals(ordertype)) {//从前向后排序，滞后型：Dm>Tm,1<m<K
					// 将提料日期在当前日期左闭右开的物料按行号顺序排列
					index = 0L;
					// Type D emits rows from sDate up to curxdate (left-closed) first, then rows
					// from xdate to eDate, each in list order.
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}
					index = 0L;
					//提料日期在在起始和截止区间的物料 按行号顺序排列
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}
				} else if ("E".equals(ordertype) || "F".equals(ordertype)) {//拉动型
					//从前向后排序，拉动型：
					// 将提料日期在起始日期和当前日期之间的物料按行号顺序排列
					index = 0L;
					// Types E and F have no first-period pass. They emit rows from sDate to
					// curxdate, then the spliced gap rows, then rows from xdate to eDate.
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if ("C".equals(qtype)) {
							curxdate = SetOffCommonUtil.formatDate(new Date());
						}
						if (SetOffCommonUtil.isInAreaDate(sDate, curxdate, brkdate)) {
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}
					if (curxdate.before(xdate)) {
						int insertindex = resdb.size();
						index = 0L;
						for (NDBInfo obj : xxdb) {
							Date brkdate = obj.getReDate();
							Date brkdatezy = brkdate;
							// For week type the gap test uses the Monday of the row's week instead
							// of its reDate. A row later in the same week as curxdate is therefore
							// judged by that week's start.
							if ("A".equals(qtype)) {
								brkdatezy = SetOffCommonUtil.getDateWeekMonday(brkdate, 2);
							}
							if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdatezy, false)) {
								if (!brkdatezy.before(sDate)) {
									if (addlst.add(index)) { //实现排重
										// As in type A, repeated inserts at the same index reverse
										// the order of the gap rows.
										resdb.add(insertindex, obj.getItemobj());
									}
								}
							}
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
							index++;
						}
					}

					//提料日期在第一关联期和截止日期之间的物料 按行号顺序排列
					index = 0L;
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}

				} else {//C-提前 B-均衡
					// 将提料日期在起始日期和当前日期之间（左闭右开）的物料按行号顺序排列
					index = 0L;
					// This branch serves B, C and any ordertype not matched above. It emits rows
					// from sDate up to curxdate (left-closed), then the gap rows, then rows from
					// xdate to eDate.
					for (NDBInfo obj : xxdb) {
						// For month type the range end is today on every row, not the clamped
						// curxdate.
						if ("C".equals(qtype)) {
							curxdate = SetOffCommonUtil.formatDate(new Date());
						}
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDateleftinclude(sDate, curxdate, brkdate)) {
							if (addlst.add(index)) { //实现排重
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(xdate) > 0) {
							break;
						}
						index++;
					}

					if (curxdate.before(xdate)) {
						index = 0L;
						int insertindex = resdb.size();
						for (NDBInfo obj : xxdb) {
							Date brkdate = obj.getReDate();
							Date brkdatezy = brkdate;
							if ("A".equals(qtype)) {
								brkdatezy = SetOffCommonUtil.getDateWeekMonday(brkdate, 2);
							}
							// Rows whose week start falls before sDate are kept out even when they
							// lie in the gap.
							if (SetOffCommonUtil.isInAreaDate(curxdate, xdate, brkdatezy)) {
								if (!brkdatezy.before(sDate)) {
									if (addlst.add(index)) { //实现排重
										resdb.add(insertindex, obj.getItemobj());
									}
								}
							}
							if (brkdate.compareTo(xdate) > 0) {
								break;
							}
							index++;
						}

					}

					//提料日期在第一关联期和截止日期之间的物料 按行号顺序排列
					index = 0L;
					// This final pass fills in later-period rows that no earlier pass emitted.
					for (NDBInfo obj : xxdb) {
						Date brkdate = obj.getReDate();
						if (SetOffCommonUtil.isInAreaDate(xdate, eDate, brkdate)) {
							if (!addlst.contains(index)) {
								resdb.add(obj.getItemobj());
							}
						}
						if (brkdate.compareTo(eDate) > 0) {
							break;
						}
						index++;
					}


				}
			}
			return resdb;
		}

		//清除物料关联预测计划数据
		private Long unSetOff(long verid) {
			// Removes the request, provider and report rows whose fsetid equals verid on the "scm"
			// route, as three statements run one after another. Always returns 0.
			StringBuilder sb = new StringBuilder();
			sb.append("delete from t_mds_requestrecord  where fsetid=? ");
			DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

			sb = new StringBuilder();
			sb.append("delete from t_mds_providerrecord where fsetid=? ");
			DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

			sb = new StringBuilder();
			sb.append("delete from t_mds_fnreport  where fsetid=? ");
			DB.execute(DBRoute.of("scm"), sb.toString(), new Object[]{verid});

			return 0L;
		}

		/**
		 * Each forecast row's remaining quantity is qty minus the quantity already matched in
		 * PlanMap, with 0 when there is no entry. For example, qty 100 with 30 matched gives 70,
		 * which is written to remainqty, execqty and hwremainqty. The rows are saved with
		 * setofftype "D", qty-setoff flag "1" and request org 0. Always returns true.
		 */
		private boolean CreateRemainPlan(DynamicObjectCollection ndb, Map<Long, BigDecimal> PlanMap, Long toolid) {
			List<FNSetOffList> lstCanSave = new ArrayList<>();
			for (DynamicObject ndbitem : ndb) {
				Long nid = ndbitem.getLong("id");
				BigDecimal hasqty = PlanMap.get(nid);
				if (hasqty == null) {
					hasqty = new BigDecimal(0);
				}
				BigDecimal qty = ndbitem.getBigDecimal("qty");
				BigDecimal rqty = qty.subtract(hasqty);
				FNSetOffList sOff = setSetOffValue(null, ndbitem, false);
				sOff.setFforecastqty(qty);
				sOff.setFremainqty(rqty);
				sOff.setFexecqty(rqty);
				sOff.setFhwremainqty(rqty);
				sOff.setFisqtysetoff("1");
				sOff.setFsetofftype("D");
				sOff.setFokdate(null);
				sOff.setFproorg(ndbitem.getLong("stockorg"));
				sOff.setFreqorg(0l);
				sOff.setFdemandoffset("");
				sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
				sOff.setFproconfigid(ndbitem.getLong("configid"));
				sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
				sOff.setFproprojectid(ndbitem.getLong("project"));
				sOff.setFproproductmodel(ndbitem.getLong("productmodel"));

				sOff.setFtoolid(toolid);
				// An empty demand-offset setting on the provider side defaults to "A".
				if ("".equals(sOff.getFdemandoffproset())) {
					sOff.setFdemandoffproset("A");
				}
				lstCanSave.add(sOff);
			}
			save(lstCanSave);
			return true;
		}

		//生成计划，无法预测上
		public boolean CreateRemainOrder(DynamicObjectCollection odb, Map<Long, BigDecimal> orderMap, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<Long>> matidSub, SetOffDimInfo setOffDimInfo, Long toolid) {
			List<FNSetOffList> lstCanSave = new ArrayList<>();
			for (DynamicObject odbitem : odb) {
				BigDecimal qty = odbitem.getBigDecimal("qty");
				Long polid = odbitem.getLong("manustrategy");
				Long oid = odbitem.getLong("id");
				BigDecimal selfqty = orderMap.get(oid);
				if (selfqty == null) {
					selfqty = new BigDecimal(0);
				}
				// isnew depends only on setOffDimInfo, so it has the same value for every row.
				boolean isnew = false;//维度不生效
				List<String> reqDimList = setOffDimInfo.getReqDimList();
				if (reqDimList != null && reqDimList.contains("undefinefield")) {
					isnew = true;
				}
				BigDecimal rqty = qty.subtract(selfqty);
				FNSetOffList sOff = setSetOffValue(odbitem, null, isnew);
				Long nmatid = odbitem.getLong("materiel");
				sOff.setFmanufactureid(polid);
				sOff.setFqty(odbitem.getBigDecimal("setoffqty"));//订单，需求这里的成品数量需要抓一个到关联表
				sOff.setFremainqty(rqty);
				sOff.setFsalremainqty(rqty);
				sOff.setFsetofftype("C");
				sOff.setFdemandoffproset("");
				if ("".equals(sOff.getFdemandoffset())) {
					sOff.setFdemandoffset("A");
				}
				sOff.setFreqorg(odbitem.getLong("stockorg"));
				sOff.setFproorg(0L);
				sOff.setFokdate(odbitem.getDate("recorddate"));
				sOff.setFfordate(null);
				sOff.setFreqbillid(odbitem.getLong("id"));
				sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));
				sOff.setFconfigid(odbitem.getLong("configid"));
				sOff.setFplanscopeid(odbitem.getLong("planscope"));
				sOff.setFprojectid(odbitem.getLong("project"));
				sOff.setFsrcwbsid(odbitem.getLong("wbs"));//wbs
				sOff.setFreqreqtype(odbitem.getLong("requiretypefield"));
				sOff.setFtrackid(odbitem.getLong("trackid"));
				sOff.setFtoolid(toolid);
				// If remaining equals qty, nothing was matched; for example, qty 50 with no
				// orderMap entry. The flag then becomes "1" only when a required-dimension key or
				// a product-family key exists in thisNdb. An empty key list from either builder
				// skips the row, so it is not saved.
				if (qty.compareTo(rqty) == 0) {//没找到，所以相同都是没找到
					sOff.setFisqtysetoff("0");
					List<String> dimKeyListx = buildReqDimKey(odbitem, setOffDimInfo, null);
					if (dimKeyListx.isEmpty()) {
						continue;
					}
					for (String key : dimKeyListx) {
						if (thisNdb.containsKey(key)) {
							sOff.setFisqtysetoff("1");
						}
					}
					List<Long> lstSub = matidSub.get(nmatid);
					if (lstSub != null) {
						List<String> dimKeyList = buildDimKeyByProductFamily(odbitem, setOffDimInfo, lstSub);
						if (dimKeyList.isEmpty()) {
							continue;
						}
						for (String key : dimKeyList) {
							if (thisNdb.containsKey(key)) {
								sOff.setFisqtysetoff("1");
								break;
							}
						}
					}
				} else {
					sOff.setFisqtysetoff("1");
				}
				lstCanSave.add(sOff);
			}
			save(lstCanSave);
			return true;
		}

		/**
		 * Adds up the entryentity sizes of every mds_setofftool referenced from setofftoolentry,
		 * loading each tool once per entry. Entries with no setoffid are skipped, and a missing
		 * collection gives 0.
		 */
		private int getCursize(DynamicObject setoffLog) {
			int res = 0;
			DynamicObjectCollection logentrys = setoffLog.getDynamicObjectCollection("setofftoolentry");
			if (logentrys == null) {
				return 0;
			}
			for (DynamicObject item : logentrys) {
				DynamicObject dobj = item.getDynamicObject("setoffid");
				if (dobj == null) {
					continue;
				}
				DynamicObject setofftool = BusinessDataServiceHelper.loadSingle(dobj.getLong("id"), "mds_setofftool");
				res += setofftool.getDynamicObjectCollection("entryentity").size();
			}
			return res;
		}

		/**
		 * The first pass sums setoffqty per planid, counting null as 0, and keeps the setid of the
		 * last row for the stored-quantity lookup. The second pass walks backward, and add(0)
		 * rebuilds the result in the original order. Returns an empty list for null or empty
		 * input.
		 */
		private List<FNSetOffList> updateExecqty(List<FNSetOffList> lstCanSave) {
			List<FNSetOffList> res = new ArrayList<>();
			if (lstCanSave == null || lstCanSave.isEmpty()) {
				return res;
			}
			Set<String> issame = new HashSet<>(500);

			Map<Long, BigDecimal> salqtymap = new HashMap<>();
			StringBuilder sb = new StringBuilder();

			// 单次循环：累加setoffqty + 收集planid集合 + 获取setid
			Map<Long, BigDecimal> localSetoffQtySumMap = new HashMap<>(500);
			Set<Long> fplanids = new HashSet<>(500);
			Long setid = 0L;
			for (FNSetOffList sOffList : lstCanSave) {
				Long fplanid = sOffList.getFplanid();
				fplanids.add(fplanid);
				setid = sOffList.getFsetid(); // 赋值最后一个遍历到的setid
				// 累加setoffqty（处理null值）
				BigDecimal sumQty = localSetoffQtySumMap.getOrDefault(fplanid, BigDecimal.ZERO);
				BigDecimal setoffQty = sOffList.getFsetoffqty();
				if (setoffQty == null) {
					setoffQty = BigDecimal.ZERO;
				}
				localSetoffQtySumMap.put(fplanid, sumQty.add(setoffQty));
			}
			// 获取已记录的setoffqty（传入planid集合 + setid）
			Map<Long, BigDecimal> committedSetoffQtySumMap = querySetoffQtySumByPlanId(fplanids, setid);
			// 逆序遍历
			for (int i = lstCanSave.size() - 1; i >= 0; i--) {
				FNSetOffList sOffList = lstCanSave.get(i);
				sb.setLength(0);
				sb.append(sOffList.getFmaterialid()).append(',').append(sOffList.getFfordate());
				// Walking from the end, the last row of each orderentryid fixes salremainqty, and
				// earlier rows with that orderentryid are overwritten with it.
				if (salqtymap.containsKey(sOffList.getForderentryid())) {
					sOffList.setFsalremainqty(salqtymap.get(sOffList.getForderentryid()));
				} else {
					salqtymap.put(sOffList.getForderentryid(), sOffList.getFsalremainqty());
				}
				String samekey = sb.toString();
				// execqty is replaced only for a positive remainder on the last row of each
				// material and fordate pair. Earlier rows of the same pair keep their execqty.
				if (sOffList.getFremainqty().compareTo(new BigDecimal(0)) > 0 && !issame.contains(samekey)) {
					sOffList.setFexecqty(sOffList.getFremainqty());
				}
				// 计算fhwremainqty并设置
				Long fplanid = sOffList.getFplanid();
				BigDecimal forecastQty = sOffList.getFforecastqty();
				if (forecastQty == null) {
					forecastQty = BigDecimal.ZERO;
				}
				// 获取该planid的setoffqty（已记录 + 当前业务逻辑中累加的）
				BigDecimal committedQty = committedSetoffQtySumMap.getOrDefault(fplanid, BigDecimal.ZERO);
				BigDecimal localQty = localSetoffQtySumMap.getOrDefault(fplanid, BigDecimal.ZERO);
				// 硬关联预留量 = 预测量 - 已记录setoffqty - 当前业务逻辑setoffqty
				BigDecimal hwremainQty = forecastQty.subtract(committedQty).subtract(localQty);
				// 剩余量不小于0
				if (hwremainQty.compareTo(BigDecimal.ZERO) < 0) {
					hwremainQty = BigDecimal.ZERO;
				}
				sOffList.setFhwremainqty(hwremainQty);
				issame.add(samekey);
				res.add(0, sOffList);
			}
			return res;
		}

		public void save(List<FNSetOffList> setoff) {
			SetOffCommonUtil.SaveFNREPORT(setoff);
		}

		/**
		 * Returns provider records for one setid whose material is in matidlst, with columns
		 * chosen from setOffDimList.
		 */
		private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst, List<String> setOffDimList) {
			QFilter qFilter1 = new QFilter("setid", "=", setid);
			QFilter qFilter2 = new QFilter("materiel", "in", matidlst);
			QFilter[] qfs = new QFilter[]{
					qFilter1, qFilter2
			};
			String providerSelectors = getProviderSelectors(setOffDimList);
			return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qfs);
		}

		/**
		 * Matches provider records of the setid whose material or product model is in the given
		 * lists. An empty or null list drops its condition, and when both are empty only setid
		 * filters.
		 */
		private DynamicObjectCollection getProviderRecord(Long setid, List<Long> matidlst, List<Long> productModelIds, List<String> setOffDimList) {
			QFilter qFilter1 = new QFilter("setid", "=", setid);
			// 匹配物料编码（在主料集合中）
			QFilter matFilter = null;
			if (matidlst != null && !matidlst.isEmpty()) {
				matFilter = new QFilter("materiel", "in", matidlst);
			}
			// 匹配型号（在产品型号集合中）
			QFilter pmFilter = null;
			if (productModelIds != null && !productModelIds.isEmpty()) {
				pmFilter = new QFilter("productmodel", "in", productModelIds);
			}
			// 组合条件：物料编码 OR 型号（满足任一即可）
			QFilter combinedFilter;
			if (matFilter != null && pmFilter != null) {
				combinedFilter = matFilter.or(pmFilter);
			} else if (matFilter != null) {
				combinedFilter = matFilter;
			} else if (pmFilter != null) {
				combinedFilter = pmFilter;
			} else {
				// 均为空则只按setid查询
				String providerSelectors = getProviderSelectors(setOffDimList);
				return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qFilter1.toArray());
			}
			qFilter1.and(combinedFilter);
			String providerSelectors = getProviderSelectors(setOffDimList);
			return QueryServiceHelper.query("mds_providerrecord", providerSelectors, qFilter1.toArray());
		}

	}
