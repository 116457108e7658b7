/*
 * Expands each demand and supply record's material into its BOM component list and groups the
 * results by supply/demand dimension key for set-off matching. getAllBomExpMatinfo explodes each
 * distinct material once and caches it by material id. Later records of the same material get a
 * field-by-field copy, and the per-record steps are re-applied to that copy. Both loops share one
 * cache, so supply records reuse demand explosions. The returned entry-keyed map can then go to
 * setBomIdtoRecord, which writes the chosen BOM id back to both record tables. getProDatatoDatabag
 * separately groups positive-quantity supply rows by dimension key.
 */
package kd.mmc.mds.common.setoff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.NDBInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;

public class FNSetoffByMatidV2 {

	private static final Log logger = LogFactory.getLog(FNSetoffByMatidV2.class);

	/**
	 * 获取物料所有bom展开结果
	 * 传入参数：主数据、流水、匹配维度
	 * 区分需求和供给维度
	 * 结果：汇总物料维度
	 */
	public Map<Long,List<MatinvInfo>> getAllBomExpMatinfo(
			DynamicObject setoffset,
			Map<Integer, Set<Long>> refreshLLCReq,
			Map<Integer, Set<Long>> refreshLLCPro,
			SetOffDimInfo setOffDimInfo,
			Map<String, List<MatinvInfo>> bomMatOffDimPro,
			Map<String, List<MatinvInfo>> bomMatOffDimReq,
			Map<Long,DynamicObject> reqRecordsMap,
			Map<Long,DynamicObject> providerRecordsMap) {
		
		long setoffsetid = setoffset.getLong("id");
		long curorgid = RequestContext.get().getOrgId();
		DynamicObject BomExpobj = setoffset.getDynamicObject("bomexpid");
		Long bomexpid = 0L;
		if(BomExpobj != null) bomexpid = BomExpobj.getLong("id");
		// BomMat caches the exploded list per material id and is shared by both loops. BomMatreq
		// is the per-entry result. MatandPlanscope is handed to every setPlanscope call.
		Map<Long,List<MatinvInfo>> BomMat = new HashMap<>(500);
		Map<Long,List<MatinvInfo>> BomMatreq = new HashMap<>(500);
		Map<String,Long> MatandPlanscope = new HashMap<>(500);
		List<String> proDimList =  setOffDimInfo.getProDimList();
		List<String> reqDimList =  setOffDimInfo.getReqDimList();
		DynamicObjectCollection componentMatReq = getComponentMatReq(setoffsetid);
		DynamicObjectCollection componentMatPro = getComponentMatPro(setoffsetid);
		// After this if/else the flag is true only when isKeyNotInherit returned false and the
		// demand dimensions list planscope. For example, returned false with ["planscope"] gives
		// true, and returned true gives false whatever the list holds.
		boolean ishasreqplanscope = this.isKeyNotInherit("planscope", setOffDimInfo, "R");
		if(ishasreqplanscope == false && !reqDimList.isEmpty() && reqDimList.contains("planscope")){
			//需求不存在继承维度，需求维度存在 规划范围
			ishasreqplanscope = true;
		}else{
			ishasreqplanscope = false;
		}
		
		boolean ishasproplanscope = this.isKeyNotInherit("planscope", setOffDimInfo, "P");
		if(ishasproplanscope == false && !proDimList.isEmpty() && proDimList.contains("planscope")){
			//供给不存在继承维度，供给维度存在 规划范围
			ishasproplanscope = true;
		}else{
			ishasproplanscope = false;
		}
		
		if(componentMatReq != null && !componentMatReq.isEmpty()) {
			for(DynamicObject matitem : componentMatReq) {
				Long billid = matitem.getLong("billentryid");
				Long omatid = matitem.getLong("materialid");
				DynamicObject reqRecord = reqRecordsMap.get(matitem.getLong("reqbillid"));
				if(reqRecord == null) {
					continue;
				}
				String reqDimKey = buildReqDimKeyStr(reqRecord, setOffDimInfo, omatid, null);
				long orgId = matitem.getLong("reqorg") > 0 ? matitem.getLong("reqorg") : curorgid;
				// A null here means this material has not been exploded yet, in either loop.
				List<MatinvInfo> bomItems = BomMat.get(omatid);
				Long wbsid = matitem.getLong("srcwbs");
				if(bomItems == null) {
					List<MatinvInfo> bomMatLst;
					try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getBomMatLst", "SetOffCommonUtil");) {
						bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid,
								BigDecimal.valueOf(1), wbsid); //生成结果
					}
					// An empty explosion is still cached below, so later rows with this material
					// take the else branch and work on an empty copy.
					if(!bomMatLst.isEmpty()) {
						try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-dealMatSetOffMethod", "SetOffCommonUtil");) {
							SetOffCommonUtil.dealMatSetOffMethod(bomMatLst,orgId);
						}
						 
						try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-dealBomNotSetoffMat", "SetOffCommonUtil");) {
							SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst,omatid,"",0);//处理不参与冲销物料
						}
						 
						try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-dealMatAheadofday", "SetOffCommonUtil");) {
							SetOffCommonUtil.dealMatAheadofday(bomMatLst,omatid,0,"",0);//提前期
						}
						
						try(final TraceSpan ts = Tracer.create("getAllBomExpMatinfo-SetReqMatParentInfo", "FNSetoffByMatid");) {
							SetReqMatParentInfo(bomMatLst,reqRecord, matitem.getLong("reqbillid")  ,setOffDimInfo);//需求维度信息
						}
						
						if(ishasreqplanscope == true) {
							try(final TraceSpan ts = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
								setPlanscope(bomMatLst,orgId,MatandPlanscope);//规划范围
							}
						}
						
						// The first explosion always overwrites any list already under this key,
						// while copies further down only fill a key that is still absent.
						if(reqDimKey != null && !reqDimKey.isEmpty()) {
							bomMatOffDimReq.put(reqDimKey, bomMatLst);
						}
					}
					// Cached even when reqDimKey is empty, so the entry still gets a result and
					// later rows of this material reuse it.
					BomMatreq.put(billid, bomMatLst);
					BomMat.put(omatid, bomMatLst);
				}else {
					// With no dimension key a repeated material records nothing for this entry,
					// not even in BomMatreq.
					if(reqDimKey == null || reqDimKey.isEmpty()) {
					}else {
						// A copy keeps per-record steps from changing the cached list.
						// dealMatSetOffMethod is not re-run here, so the copy keeps whatever
						// fields CopyMatinvInfo carried over.
						List<MatinvInfo> bomitems = CopyMatinvInfo(bomItems);
						SetOffCommonUtil.dealBomNotSetoffMat(bomitems,omatid,"",0);
						SetOffCommonUtil.dealMatAheadofday(bomitems,omatid,0,"",0);
						SetReqMatParentInfo(bomitems,reqRecord, matitem.getLong("reqbillid"),setOffDimInfo);
						if(ishasreqplanscope == true) {
							try(final TraceSpan ts = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
								setPlanscope(bomitems,orgId,MatandPlanscope);//规划范围
							}
						}
						BomMatreq.put(billid, bomitems);
						if(! bomMatOffDimReq.containsKey(reqDimKey)) {
							bomMatOffDimReq.put(reqDimKey, bomitems);
						}
					}
				}
			}
			// Runs on the whole cache after the demand loop. BomMat is still filled further during
			// the supply loop, but that is not passed here.
			refreshLLCReq.putAll(BomLLC.refreshLLC(BomMat));
		}
		
		if(componentMatPro != null && !componentMatPro.isEmpty()) {
			// Holds only the first list recorded per material among supply rows, and feeds the
			// supply LLC refresh.
			Map<Long,List<MatinvInfo>> BomMatPro = new HashMap<>(500);
			// Declared outside the loop and set again on each path, so a key from an earlier row
			// never carries over.
			String proDimKey = null;
			for(DynamicObject matitem : componentMatPro) {
				Long billid = matitem.getLong("billentryid");
				Long omatid = matitem.getLong("materialid");
				Long wbsid = matitem.getLong("prowbs");
				List<MatinvInfo> Bomitem = BomMat.get(omatid);
				
				DynamicObject providerRecord = providerRecordsMap.get(matitem.getLong("probillid"));
				if(providerRecord == null) {
					continue;
				}
				long orgId = matitem.getLong("proorg") > 0 ? matitem.getLong("proorg") : curorgid;
				if(Bomitem == null) {
					try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-Bomitem == null", "SetOffCommonUtil");) {
						List<MatinvInfo> bomMatLst;
						bomMatLst = SetOffCommonUtil.getBomMatLst(orgId, omatid, 0L, bomexpid,BigDecimal.valueOf(1), wbsid); //生成结果
						proDimKey = null;
						// Unlike the demand branch this also guards against a null list. A null
						// list is then cached as-is, and a later row of the same material would
						// pass it to CopyMatinvInfo.
						if(bomMatLst != null && !bomMatLst.isEmpty()) {
							SetOffCommonUtil.dealMatSetOffMethod(bomMatLst,orgId);
							SetOffCommonUtil.dealBomNotSetoffMat(bomMatLst,omatid,"",0);//处理不参与冲销物料
							SetOffCommonUtil.dealMatAheadofday(bomMatLst,omatid,0,"",0);//提前期
							SetProMatParentInfo(bomMatLst,providerRecord,setOffDimInfo);
							
							if(ishasproplanscope == true) {
								try(final TraceSpan ts1 = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
									setPlanscope(bomMatLst,orgId,MatandPlanscope);//规划范围
								}
							}
							// The key is only built for a non-empty explosion, so an empty result
							// is cached but not placed in bomMatOffDimPro.
							proDimKey = buildProDimKey(providerRecord, proDimList,omatid);
						}
						BomMatreq.put(billid, bomMatLst);
						BomMat.put(omatid, bomMatLst);
						BomMatPro.put(omatid, bomMatLst);
						if(proDimKey != null && !proDimKey.isEmpty()) {
							bomMatOffDimPro.put(proDimKey, bomMatLst);
						}
					}
				}else {
					try(final TraceSpan ts = Tracer.create("SetOffCommonUtil-getAllBomExpMatinfo-Bomitem != null", "SetOffCommonUtil");) {
						proDimKey = buildProDimKey(providerRecord, proDimList,omatid);
						if(proDimKey == null || proDimKey.isEmpty()) {
						}else {
							List<MatinvInfo> bomitems = CopyMatinvInfo(Bomitem);
							SetOffCommonUtil.dealBomNotSetoffMat(bomitems,omatid,"",0);
							SetOffCommonUtil.dealMatAheadofday(bomitems,omatid,0,"",0);
							SetProMatParentInfo(bomitems,providerRecord, setOffDimInfo);
							if(ishasproplanscope == true) {
								try(final TraceSpan ts1 = Tracer.create("getAllBomExpMatinfo-setPlanscope", "FNSetoffByMatid");) {
									setPlanscope(bomitems,orgId,MatandPlanscope);//规划范围
								}
							}
							BomMatreq.put(billid, bomitems);
							// If the material was first exploded in the demand loop, the first
							// supply row takes this branch and fills BomMatPro here.
							if(BomMatPro.get(omatid) == null) {// 如果父物料存在关联多个（这里只取符合供给维度第一的）
								BomMatPro.put(omatid, bomitems);
							}
							if(! bomMatOffDimPro.containsKey(proDimKey)) {
								bomMatOffDimPro.put(proDimKey, bomitems);
							}
						}
					}
				}
			}
			refreshLLCPro.putAll(BomLLC.refreshLLC(BomMatPro));
		}
		return BomMatreq;
	}
	
	/**
	 * 复制bom
	 * @param bomitem
	 */
	private List<MatinvInfo> CopyMatinvInfo(List<MatinvInfo> bomitem) {
		// Builds new objects with only the listed properties copied. Any property not set here
		// stays at its MatinvInfo constructor default in the copy.
		List<MatinvInfo> res = new ArrayList<>(bomitem.size());
		for (MatinvInfo matinvInfo : bomitem) {
			MatinvInfo matinvInfoNew = new MatinvInfo();
			matinvInfoNew.setQty(matinvInfo.getQty());//标准用量
			matinvInfoNew.setBomno(matinvInfo.getBomno());//单据编号
			matinvInfoNew.setBomlevel(matinvInfo.getBomlevel());//阶次
			matinvInfoNew.setUsefz(matinvInfo.getUsefz());//用量分子
			matinvInfoNew.setUsefm(matinvInfo.getUsefm());//用量分母
			
			matinvInfoNew.setTopmat(matinvInfo.getTopmat());//顶层物料
			matinvInfoNew.setLongno(matinvInfo.getLongno());//子项物料顺序编号
			matinvInfoNew.setMatid(matinvInfo.getMatid());//子项物料
			matinvInfoNew.setParentmatid(matinvInfo.getParentmatid());//父项物料
			matinvInfoNew.setBomid(matinvInfo.getBomid());//bomid
			matinvInfoNew.setShortno(matinvInfo.getShortno());// 短编号
			matinvInfoNew.setFauxpropertyid(matinvInfo.getFauxpropertyid());//辅助属性
			
			matinvInfoNew.setBomsupplyorg(matinvInfo.getBomsupplyorg());//供货组织
			matinvInfoNew.setBomwarehouse(matinvInfo.getBomwarehouse());//仓库
			
			//提前期
			matinvInfoNew.setLeadtimetype(matinvInfo.getLeadtimetype());//提前期类型
			matinvInfoNew.setFixedleadtime(matinvInfo.getFixedleadtime());//固定提前期
			matinvInfoNew.setChangeleadtime(matinvInfo.getChangeleadtime());//变动提前期
			matinvInfoNew.setPlaninfoid(matinvInfo.getPlaninfoid());//物料计划信息
			
			matinvInfoNew.setChangebatch(matinvInfo.getChangebatch());//变动批量
			matinvInfoNew.setDemandoffset(matinvInfo.getDemandoffset());//需求偏移
			
			matinvInfoNew.setStockorgid(matinvInfo.getStockorgid());//库存组织
			matinvInfoNew.setIstakefather(matinvInfo.isIstakefather());//是否取父项
			
			matinvInfoNew.setInvinfoid(matinvInfo.getInvinfoid());//物料库存信息
			
			//物料计划信息
			matinvInfoNew.setReqtypeid(matinvInfo.getReqtypeid());//需求类型
			matinvInfoNew.setManustrategyid(matinvInfo.getManustrategyid());//制造策略
			res.add(matinvInfoNew);
		}
		return res;
	}

	
 
	/**
	 * 获取物料固定提前期
	 */
	public Integer getMatAheadDay(Map<String, DynamicObject> matPlanInfo,Long org,Long matid) {
		// Looks up the plan info by "matid;;org": material 1001 in org 5 gives "1001;;5". The
		// fixed lead time is returned only when leadtimetype is "A", and 0 in every other case,
		// including no entry.
		Integer res = 0;
		StringBuilder skey = new StringBuilder();
		skey.append(matid);
		skey.append(";;");
		skey.append(org);
		DynamicObject planinfo = matPlanInfo.get(skey.toString());
		if(planinfo != null) {
			String atype = planinfo.getString("leadtimetype");
			if("A".equals(atype)) {
				res = planinfo.getInt("fixedleadtime");
			}
		}
		return res;
	}

	// 将总体bom数据结果 回写到 供需记录单据
	public void setBomIdtoRecord(Map<Long,List<MatinvInfo>> BomMatreq,Long setoffsetid){
		// An empty map issues no SQL.
		if(!BomMatreq.isEmpty()) {
			Iterator<Map.Entry<Long, List<MatinvInfo>>> entryIts = BomMatreq.entrySet().iterator();
			List<Object[]> updateBomid = new ArrayList<>(100);
			// Deduplicates by parent material across all entries, so only the first component seen
			// for each parent, in HashMap iteration order, decides that parent's BOM id.
			Set<Long> matExists = new HashSet<>(100);
			while(entryIts.hasNext()){
				Map.Entry<Long, List<MatinvInfo>> entry = entryIts.next();
				for(MatinvInfo bomitem:entry.getValue()) {
					Long pid = bomitem.getParentmatid();
					if(matExists.add(pid)){
						Long bomid = bomitem.getBomid(); //单据的供给物料一致 需要更新的BOMID相同，分组取第一个即可
						// Parameter order must match the placeholders: FBOMID, FMATERIEL, FSETID.
						updateBomid.add(new Object[] { bomid, pid, setoffsetid });
					}
				}
			}
			
			logger.info("setBomIdtoRecord updateBomid" + updateBomid.size());
			if(!updateBomid.isEmpty()) {
				// Splits the rows into batches of at most 10000. Each batch updates the supply
				// table and then the demand table with the same parameter rows.
				Lists.partition(updateBomid, 10000).forEach(batch -> {
					DB.executeBatch(DBRoute.of("scm"),
							"UPDATE T_MDS_PROVIDERRECORD SET FBOMID=? WHERE FMATERIEL =? AND FSETID =?",
							batch);
					
					DB.executeBatch(DBRoute.of("scm"),
							"UPDATE T_MDS_REQUESTRECORD SET FBOMID=? WHERE FMATERIEL =? AND FSETID =?",batch);
				});
			}
		}
	}
	
	/**
	 * Groups supply rows by supply dimension key, keeping their order within each key. Rows are
	 * skipped when their quantity is zero or less, when no supply record is found for them, or
	 * when their key is empty.
	 */
	public Map<String,List<NDBInfo>> getProDatatoDatabag(DynamicObjectCollection ndb,Map<Long,DynamicObject> providerRecordsMap,SetOffDimInfo setOffDimInfo){
		Map<String,List<NDBInfo>> thisNdb = new HashMap<>(64);
		for(DynamicObject obj: ndb) {
			if(obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			String dimKey = "";
			Long probillid = obj.getLong("probillid");
			DynamicObject item = providerRecordsMap.get(probillid);
			if(item==null) {
				continue;
			}
			// Passing null as the material id builds the key without a material part, unlike the
			// calls in getAllBomExpMatinfo.
			dimKey = buildProDimKey(item, setOffDimInfo.getProDimList(),null);
			if("".equals(dimKey)) {
				continue;
			}
			Long omatid = obj.getLong("materiel");
			Long entryid = obj.getLong("billentryid");
			NDBInfo nitem = new NDBInfo();
			nitem.setItemobj(obj);
			nitem.setReDate(obj.getDate("recorddate"));
			nitem.setMatid(omatid);
			nitem.setEntryid(entryid);
			nitem.setMainid(obj.getLong("id"));
			
			// Get-or-create followed by put, so the first row of a key creates its list and later
			// rows of that key append to it.
			List<NDBInfo> tmplst = thisNdb.get(dimKey);
			if(tmplst == null) {
				tmplst = new ArrayList<>();
			}
			tmplst.add(nitem);
			thisNdb.put(dimKey, tmplst);
		}
		return thisNdb;
	}
}
