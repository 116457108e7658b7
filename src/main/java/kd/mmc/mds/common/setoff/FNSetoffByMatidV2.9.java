/*
 * Offsets demand lines (thisNdb) against BOM child requirements that come from production order
 * rows (prodb), one material at a time and one low-level code at a time, starting at level 0. For
 * each material, a first pass collects a change date for every order-line and long-number pair.
 * Those pairs are then sorted by date, and each one consumes demand rows in the order
 * filterDataByFdate returns them. Each consumption is recorded as an FNSetOffList, and the running
 * offset total per demand id is kept in a shared map. Records are built in memory and only passed
 * to save and then updateRemainqty after every level is done. setoffBomMatProCopy follows the same
 * path but hands each row's quantity to setoffBomMatProCopyBySource and can add a second share
 * taken from a parent row.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.Seqinfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;

public class FNSetoffByMatidV2 {

	/**
	 *
	 * @param refreshLLC 根据低阶码分组并排序后的物料
	 */
	public Map<Long, BigDecimal> setoffBomMatPro(DynamicObjectCollection prodb, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<MatinvInfo>> BomMat, DynamicObject setoffseq,
												 SetOffDimInfo setOffDimInfo, String Setofftype, Map<Long, BigDecimal> planremainMap,
												 Map<Integer, Set<Long>> refreshLLC,
												 Map<String, List<MatinvInfo>> bomMatOffDimPro
												 ,Map<Long, DynamicObject> providerRecordsMap){
		//按需求行ID分组订单行
		Map<String, List<DynamicObject>> ttoid2OdbitemsMap = new HashMap<>(4);
		// Groups order rows by billentryid as a string, so the id part of a sorted "oid;;longno"
		// key can find its rows again later. Several rows can share one billentryid, and each of
		// them is processed.
		for (DynamicObject odbitem : prodb) {
			Long oid = odbitem.getLong("billentryid");
			List<DynamicObject> prodbs = ttoid2OdbitemsMap.computeIfAbsent(oid.toString(), v ->new ArrayList<>(4));
			prodbs.add(odbitem);
		}
		List<FNSetOffList> lstCanSave = new ArrayList<FNSetOffList>();
		// This is the caller's own map object, not a copy, so every put below is visible to the
		// caller and to later calls that receive the same map.
		Map<Long, BigDecimal> planhsMap = planremainMap;
		//按周期有效日期头尾数格式化序列对象
		Seqinfo setoffseqinfo = new Seqinfo();
		boolean isnew = false;

		// When no offset sequence is given, a null Seqinfo is passed to filterDataByFdate.
		if(setoffseq != null){
			setoffseqinfo.setQtype(setoffseq.getString("qtype"));
			setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
			setoffseqinfo.setTails(setoffseq.getLong("tails"));
			setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
		}else {
			setoffseqinfo = null;
		}
		//填写是否为新对象的标识

		List<String> reqDimList =setOffDimInfo.getReqDimList();
		// isnew is only handed to setSetOffValueByFnReport when each record is created.
		if(reqDimList!=null && reqDimList.contains("undefinefield")) isnew = true;


		Map<String, BigDecimal> ReqUseQty = new HashMap<>(10);
		// The key is built from the material, the demand id and the changed lead time. The map is
		// passed to getThisMatChangeDate in the collection pass and read with
		// getChangeAheadDayByMap in the offset pass, so both passes share it for the whole call.
		Map<String, Integer> changeAheadDayreq = new HashMap<>(100);//缓存：物料、需求ID、变更的提前期
		Integer llcMax = getLLCMax(refreshLLC);
		// The bound is inclusive, so llcMax itself is processed. Levels that are absent or empty
		// are skipped, so gaps in the numbering are harmless.
		for(int i=0 ;i<=llcMax;i++){
			Set<Long> Mats = refreshLLC.get(i);
			if (Mats== null || Mats.isEmpty())continue;
			//收集单个低阶码层（按周期和日期顺序排序）里面所有物料变更量,这里封装成"需求ID+;;+长编码"组成字段，因为需要需求信息和物料信息

			for (Long matitem : Mats) {
				// Created fresh for each material, so dates from one material never mix into
				// another's ordering. Keys are "billentryid;;longno".
				Map<String, Date> allChildMatDate = new HashMap<>(100);
				for (DynamicObject odbitem : prodb) {
					Long oid = odbitem.getLong("billentryid");
					List<MatinvInfo> listBomMat = BomMat.get(oid);
					//物料下面的子键有该物料ID
					if(listBomMat == null || listBomMat.isEmpty()) {
						continue;
					}
					// BomHasMat checks the whole list first, so order rows whose BOM does not
					// contain the material skip the per-child scan.
					if(!BomHasMat(listBomMat,matitem))continue;
					for (MatinvInfo childitem : listBomMat) {
						if(!childitem.getMatid().equals(matitem))continue;
						String setoffmethod = childitem.getDemandoffset();
						//如果为''，那么视为B；A:不冲减
						// 如果B:全额冲减；C:可部分冲减
						if ("".equals(setoffmethod)) setoffmethod = "B";
						if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) continue;
						// The "P" source type is passed, together with the same caches used in the
						// offset pass.
						Date thisChildMatDate = getThisMatChangeDate("P", childitem, BomMat,odbitem, changeAheadDayreq, ReqUseQty, prodb);
						if(thisChildMatDate!=null){
							StringBuilder  sckey = new StringBuilder();
							sckey.append(oid);
							sckey.append(";;");
							sckey.append(childitem.getLongno());
							allChildMatDate.put(sckey.toString(), thisChildMatDate);
						}
					}

				}
				//在一阶物料层里面，按照日期进行排序，日期从小开始
				if(!allChildMatDate.isEmpty()){//如存在单阶物料生产需求
					// Sorts by date ascending and rebuilds the map as a LinkedHashMap to keep that
					// order. Keys are already unique, so the merge function is never chosen
					// between values. Entries with equal dates keep the HashMap's iteration order.
					allChildMatDate = allChildMatDate.entrySet().stream().sorted(Entry.comparingByValue()).collect(Collectors.toMap(Entry::getKey, Entry::getValue, (oldValue, newValue) ->
					oldValue, () -> new LinkedHashMap<>()));
					Iterator<Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
					while (entryIts.hasNext()) {
						Entry<String, Date> item = entryIts.next();
						//拆分Mapkey 1 需求ID 2 长编码
						String[] oidAndLongno = item.getKey().split(";;");
						String ttoid="",ttLongno="";
						if (oidAndLongno.length==2) {
							ttoid=oidAndLongno[0];
							ttLongno=oidAndLongno[1];
							List<DynamicObject>	odbitems = ttoid2OdbitemsMap.get(ttoid);
							if(odbitems!=null && !odbitems.isEmpty()) {
								for (DynamicObject odbitem : odbitems) {
									Long oid = odbitem.getLong("billentryid");
									Long topmatid = odbitem.getLong("materiel");

									String proDimKey="";
									Long probillid = odbitem.getLong("probillid");
									// 使用缓存的服务商信息
									DynamicObject providerRecord = providerRecordsMap.get(probillid);
									if (providerRecord == null) {
										continue;
									}
									// In this pass the BOM list comes from bomMatOffDimPro under
									// the provider dimension key, not from BomMat by order line
									// id. A row can therefore qualify in the collection pass and
									// still be skipped here.
									proDimKey= buildProDimKey(providerRecord, setOffDimInfo.getProDimList(),null);

									List<MatinvInfo> listBomMat = null;
									if(bomMatOffDimPro != null && bomMatOffDimPro.size() > 0){
										listBomMat = bomMatOffDimPro.get(proDimKey);
									}
									if(listBomMat == null || listBomMat.isEmpty()) continue;
									if(!BomHasMat(listBomMat,matitem))continue;

									//条件 下单类型为计数
									String settype = odbitem.getString("settype");

									//非D类型订单不冲减，只能记录需求
									if(!"D".equals(settype)) continue;

									// This quantity is the parent's forecastqty. It is used as the
									// multiplier for the BOM ratio and is also written to several
									// fields of each record.
									BigDecimal pmatQty = odbitem.getBigDecimal("forecastqty");//TODO: 这里目前没有实际分析父件的可用情况。

									//多级下用来处理订单行控制日期
									Date toptime = odbitem.getDate("recorddate");
									for (MatinvInfo childitem : listBomMat) {
										// Only the child matching both the material and the long
										// number of the current sorted entry is offset. This way
										// the same material under different BOM paths is handled
										// once per path.
										if(!childitem.getMatid().equals(matitem) || !childitem.getLongno().equals(ttLongno))continue;
										//冲减部分为BOM中的父子关系乘以订单下单数量
										BigDecimal qty = childitem.getQty().multiply(pmatQty);//TODO:这里是否需要乘1.05

										Long omatid = childitem.getMatid();

										//剩余未冲减数量为0，不处理
										if(qty.compareTo(new BigDecimal(0))<=0)continue;
										String setoffmethod = childitem.getDemandoffset();
										//如果为''，那么视为B；A:不冲减
										// 如果B:全额冲减；C:可部分冲减
										if("".equals(setoffmethod)) setoffmethod = "B";
										if("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) continue;

										// The requirement date starts from the record date passed
										// through formatDate. cutDate is then applied with the
										// negated days-before value, and again with the cached
										// changed lead time, each only when it is positive.
										Date pctime = odbitem.getDate("recorddate");
										pctime = SetOffCommonUtil.formatDate(pctime);
										if(childitem.getDaysBefore().intValue() >0) {
											pctime = SetOffCommonUtil.cutDate(pctime, -1 * childitem.getDaysBefore().intValue());
										}
										Integer changeAheadDayS = getChangeAheadDayByMap(childitem.getLongno(), oid.toString(), changeAheadDayreq);
										if(changeAheadDayS.intValue()>0){
											pctime = SetOffCommonUtil.cutDate(pctime, -1 * changeAheadDayS.intValue());
										}

										//避免每次取值都要去订单查询, 维度属性取子项的
										Map<String, Object> childinfo = new HashMap<>(5);
										childinfo.put("auxproperty", childitem.getFproauxpropertyid());
										childinfo.put("planscope", childitem.getFproplanscopeid());

										List<String> dimKeyList = new ArrayList<>();
										dimKeyList = buildReqDimKey(childitem.getParentProobj(), setOffDimInfo, omatid,childinfo);
										if(dimKeyList.isEmpty()) continue;
										//按开始日期排序
										DynamicObjectCollection xdb = filterDataByFdate(pctime, dimKeyList, thisNdb,setoffseqinfo);
										//日期比较法开始冲减
										for (DynamicObject ndbitem : xdb) {
											// Stops as soon as the child quantity is used up, so
											// later demand rows keep their remaining quantity.
											if(qty.compareTo(new BigDecimal(0))<=0)break;
											String setofftype = ndbitem.getString("settype");
											if("".equals(setofftype)) setoffmethod = "B";
											if("".equals(setofftype) || "A".equalsIgnoreCase(setofftype)) continue;

											//剩余量数量 = 需求单数量  减去累计冲减掉的数量
											//已冲销数量按需求单行缓存，并使用需求单ID作为key
											Long nid = ndbitem.getLong("id");
											// A demand id with no entry yet counts as having
											// nothing offset. The map accumulates across all
											// materials, levels and order rows in this call.
											BigDecimal hasqty = planhsMap.get(nid);
											if(hasqty == null) hasqty = new BigDecimal(0);
											BigDecimal nqty = ndbitem.getBigDecimal("qty");

											//需求还有剩余数量时才冲减
											if(nqty.compareTo(hasqty) > 0){
												BigDecimal reqty = nqty.subtract(hasqty);
												//日期比较法 填充冲销记录
												FNSetOffList sOff = setSetOffValueByFnReport(ndbitem, isnew);
												sOff = setSetOffValueByFnReportOrderData(odbitem, ndbitem, childitem, sOff,"P");

												Long polid = ndbitem.getLong("manufactureid");
												sOff.setLongno(childitem.getLongno());
												sOff.setShortno(childitem.getShortno());
												sOff.setFmanufactureid(polid);
												sOff.setFoutstockqty(pmatQty);

												//需求数量取父件的数量
												sOff.setFqty(pmatQty);

												sOff.setFsalremainqty(pmatQty);

												sOff.setFisqtysetoff("1");//物料冲销方式为数量冲销
												sOff.setFsrcmaterialid(topmatid);
												//填充计划执行日期

												sOff.setFreqexecdate(pctime);

												//填写分录字段
												sOff.setFsetofftype(Setofftype);
												sOff.setFdemandoffproset(setofftype);//需求方案的冲销设置
												sOff.setFdemandoffset("D");//需求冲销，

												sOff.setFreqorg(odbitem.getLong("org"));
												sOff.setFokdate(toptime);

												// The record is added before its quantity fields are
												// set. The branch below finishes this same object,
												// and since save runs after all loops, it sees the
												// final values.
												lstCanSave.add(sOff);

												//如果订单剩下的数量小于需求剩余数量
												if(reqty.compareTo(qty) > 0){
													// 使用共享变量
													planhsMap.put(nid, hasqty.add(qty));
													sOff.setFsetoffqty(qty);
													sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
													sOff.setFremainqty(reqty.subtract(qty));
													sOff.setFhwremainqty(reqty.subtract(qty));
													sOff.setFexecqty(reqty.subtract(qty));
													//订单数量全部冲减掉
													qty = new BigDecimal(0);
													break;
												}else {
													// 使用共享变量
													planhsMap.put(nid, nqty);
													//订单数量减去已冲减的量
													qty = qty.subtract(reqty);
													//订单剩余量  等于 未冲减量
													sOff.setFsetoffqty(reqty);//本次需求实际冲销的数量
													sOff.setFexecqty(BigDecimal.ZERO);//需求可执行量
													sOff.setFforecastqty(ndbitem.getBigDecimal("forecastqty"));
													sOff.setFremainqty(new BigDecimal(0));//订单剩余量
													sOff.setFhwremainqty(BigDecimal.ZERO);//执行后清0
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		//如果有需求对象，那么批量保存
		save(lstCanSave);
		//冲减后订单剩余量更新
		updateRemainqty(lstCanSave);
		// This is the same map the caller passed in, now holding the accumulated offset per demand
		// id.
		return planhsMap;
	}
	/**
	 * 本栈生产订单对子件的需求冲减算法（客户专用）
	 */
	public Map<Long, BigDecimal> setoffBomMatProCopy(DynamicObjectCollection prodb, Map<String, List<NDBInfo>> thisNdb, Map<Long, List<MatinvInfo>> BomMat, DynamicObject setoffseq,
												 SetOffDimInfo setOffDimInfo, String Setofftype, Map<Long, BigDecimal> planremainMap,
												 Map<Integer, Set<Long>> refreshLLC, Map<String, List<MatinvInfo>> bomMatOffDimPro,Map<Long, DynamicObject> providerRecordsMap){

		// Same grouping by billentryid as in setoffBomMatPro. The sorted keys are resolved against
		// it later.
		Map<String, List<DynamicObject>> ttoid2OdbitemsMap = new HashMap<>(4);
		for (DynamicObject odbitem : prodb) {
			Long oid = odbitem.getLong("billentryid");
			List<DynamicObject> prodbs = ttoid2OdbitemsMap.computeIfAbsent(oid.toString(), v -> new ArrayList<>(4));
			prodbs.add(odbitem);
		}
		List<FNSetOffList> lstCanSave = new ArrayList<>();
		Map<Long, BigDecimal> planhsMap = planremainMap;
		//按周期有效日期头尾数格式化序列对象
		Seqinfo setoffseqinfo = new Seqinfo();
		boolean isnew = false;

		if(setoffseq != null){
			setoffseqinfo.setQtype(setoffseq.getString("qtype"));
			setoffseqinfo.setAheads(setoffseq.getLong("aheads"));
			setoffseqinfo.setTails(setoffseq.getLong("tails"));
			setoffseqinfo.setOrdertype(setoffseq.getString("ordertype"));
		}else {
			setoffseqinfo = null;
		}
		//填写是否为新对象的标识

		List<String> reqDimList =setOffDimInfo.getReqDimList();
		if(reqDimList!=null && reqDimList.contains("undefinefield")) isnew = true;


		Map<String, BigDecimal> ReqUseQty = new HashMap<>(10);
		Map<String, Integer> changeAheadDayreq = new HashMap<>(100);//缓存：物料、需求ID、变更的提前期
		Integer llcMax = getLLCMax(refreshLLC);

		//按需求行ID记录剩余合并量
		Map<Long, BigDecimal> billIdToReQty = new HashMap<>(16);

		for(int i=0 ;i<=llcMax;i++){
			Set<Long> Mats = refreshLLC.get(i);
			if (Mats== null || Mats.isEmpty())continue;
			//收集单个低阶码层（按周期和日期顺序排序）里面所有物料变更量,这里封装成"需求ID+;;+长编码"组成字段，因为需要需求信息和物料信息

			for (Long matitem : Mats) {
				Map<String, Date> allChildMatDate = new HashMap<>(100);
				for (DynamicObject odbitem : prodb) {
					Long oid = odbitem.getLong("billentryid");
					List<MatinvInfo> listBomMat = BomMat.get(oid);
					//物料下面的子键有该物料ID
					if(listBomMat == null || listBomMat.isEmpty()) {
						continue;
					}
					if(!BomHasMat(listBomMat,matitem))continue;
					Long topmatid = odbitem.getLong("materiel");
					for (MatinvInfo childitem : listBomMat) {
						//父子件的上下层关系需要判断是否当前顶层单据直接的父物料
						if(!childitem.getMatid().equals(matitem) ||
								!isDirectOrNearestExistingParent(childitem.getParentmatid(),topmatid,listBomMat,prodb))continue;
						String setoffmethod = childitem.getDemandoffset();
						//如果为''，那么视为B；A:不冲减
						// 如果B:全额冲减；C:可部分冲减
						if ("".equals(setoffmethod)) setoffmethod = "B";
						if ("".equals(setoffmethod) || "A".equalsIgnoreCase(setoffmethod)) continue;
						Date thisChildMatDate = getThisMatChangeDate("P", childitem, BomMat,odbitem, changeAheadDayreq, ReqUseQty, prodb);
						if(thisChildMatDate!=null){
							StringBuilder  sckey = new StringBuilder();
							sckey.append(oid);
							sckey.append(";;");
							sckey.append(childitem.getLongno());
							allChildMatDate.put(sckey.toString(), thisChildMatDate);
						}
					}

				}
				//在一阶物料层里面，按照日期进行排序，日期从小开始
				if(!allChildMatDate.isEmpty()){//如存在单阶物料生产需求
					allChildMatDate = allChildMatDate.entrySet().stream().sorted(Entry.comparingByValue()).collect(Collectors.toMap(Entry::getKey, Entry::getValue, (oldValue, newValue) ->
					oldValue, () -> new LinkedHashMap<>()));
					Iterator<Entry<String, Date>> entryIts = allChildMatDate.entrySet().iterator();
					while (entryIts.hasNext()) {
						// Each sorted entry starts with a new empty map, so offset totals do not
						// carry from one entry to the next. The map returned is the one from the
						// last entry processed, or planremainMap if no entry was reached.
						planhsMap = new HashMap<>(12);
						Entry<String, Date> item = entryIts.next();
						//拆分Mapkey 1 需求ID 2 长编码
						String[] oidAndLongno = item.getKey().split(";;");
						String ttoid="",ttLongno="";
						if (oidAndLongno.length==2) {
							ttoid=oidAndLongno[0];
							ttLongno=oidAndLongno[1];
							List<DynamicObject>	odbitems = ttoid2OdbitemsMap.get(ttoid);
							if(odbitems!=null && !odbitems.isEmpty()) {
								for (DynamicObject odbitem : odbitems) {
									Long oid = odbitem.getLong("billentryid");
									Long topmatid = odbitem.getLong("materiel");

									String proDimKey = "";
									Long probillid = odbitem.getLong("probillid");
									// 使用缓存的服务商信息
									DynamicObject providerRecord = providerRecordsMap.get(probillid);
									if (providerRecord == null) {
										continue;
									}
									proDimKey = buildProDimKey(providerRecord, setOffDimInfo.getProDimList(), null);

									List<MatinvInfo> listBomMat = null;
									if(bomMatOffDimPro != null && bomMatOffDimPro.size() > 0){
										listBomMat = bomMatOffDimPro.get(proDimKey);
									}
									if(listBomMat == null || listBomMat.isEmpty()) continue;
									if(!BomHasMat(listBomMat,matitem))continue;

									//条件 下单类型为计数
									String settype = odbitem.getString("settype");

									//非D类型订单不冲减，只能记录需求
									if(!"D".equals(settype)) continue;

									// This is the row's remaining combined quantity, as recorded
									// in billIdToReQty by earlier offsets.
									BigDecimal ownRemainQty = billIdToReQty.get(oid);
									// Unlike setoffBomMatPro, the quantity used here is the row's
									// qty field, not forecastqty.
									BigDecimal ownForecastQty = odbitem.getBigDecimal("qty");//本行合并量

									//多级下用来处理订单行控制日期
									Date toptime = odbitem.getDate("recorddate");
									// 本行无剩余合并量时，取上阶需求行与本行合并量的差额
									DynamicObject grandParentRow = null;
									BigDecimal grandParentForecastQty = BigDecimal.ZERO;
									BigDecimal grandParentDiffQty = BigDecimal.ZERO;
									// A parent row is looked up only when the row has no remaining
									// combined quantity. Example: parent forecastqty 120 and own
									// qty 100 give a difference of 20, which is offset in a second
									// call. If no parent row is found, the parent quantity is zero
									// and the difference is negative, so no second call is made.
									if(ownRemainQty == null || ownRemainQty.compareTo(BigDecimal.ZERO) <= 0) {

										grandParentRow = findDirectParentRow(odbitem.getLong("materiel"), toptime, prodb, BomMat);
										grandParentForecastQty = grandParentRow !=null ? grandParentRow.getBigDecimal("forecastqty") : BigDecimal.ZERO;
										grandParentDiffQty = grandParentForecastQty.subtract(ownForecastQty);
									}

									// The row's own quantity is always offset first, so the
									// parent's difference is applied only against what remains
									// afterwards.
									setoffBomMatProCopyBySource(odbitem,ownForecastQty,ttLongno,matitem,listBomMat, thisNdb, setoffseqinfo ,setOffDimInfo,
											changeAheadDayreq,Setofftype, planhsMap,billIdToReQty, lstCanSave,isnew);


									// 处理上阶对本件的量：
									if(grandParentRow != null && grandParentDiffQty.compareTo(BigDecimal.ZERO)>0) {
										// The parent row is passed as the source, so the records
										// for this share carry the parent row's data, with only
										// the difference as the quantity.
										setoffBomMatProCopyBySource(grandParentRow,grandParentDiffQty,ttLongno,matitem,listBomMat, thisNdb, setoffseqinfo ,setOffDimInfo,
												changeAheadDayreq,Setofftype, planhsMap,billIdToReQty, lstCanSave,isnew);
									}
								}
							}
						}
					}
				}
			}
		}
		//如果有需求对象，那么批量保存
		save(lstCanSave);
		//冲减后订单剩余量更新
		updateRemainqty(lstCanSave);
		// The returned map holds totals only for the last date entry.
		return planhsMap;
	}

}
