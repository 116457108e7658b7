/*
 * Builds the matching keys and fill-in records for matching supply against demand. Dimension
 * values from a bill row, or from a child-info map, are joined with "_split_" into keys.
 * buildReqDimKey also emits looser variants where null-match dimensions are replaced by "0" or an
 * empty segment. getPolicyAndMatidLst loads each material's manufacturing strategy and demand
 * offset with two queries. The setSetOff* methods copy fixed fields from a request row (odb) and a
 * provider row (ndb) into an FNSetOffList, then append extra values described by the shared
 * fieldSetList.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.setoff.infoclass.MatinvInfo;
import kd.mmc.mds.common.setoff.infoclass.SetOffDimInfo;
import kd.mmc.mds.common.setoff.infoclass.SetoffFieldSet;

public class FNSetoffByMatidV2
{
	/**
	 * Configured extra field mappings read by setSetOffValueByFnReportOrderData and
	 * setSetoffValueByFieldSet. When it is empty, both mapping passes do nothing, so records carry
	 * only the fixed fields.
	 */
	private List<SetoffFieldSet> fieldSetList = new ArrayList<>();
	/**
	 * Returns distinct, non-empty keys in this order: the full key, then one key per null-match
	 * dimension with that dimension blanked, then (with three or more) one key per null-match
	 * dimension keeping only it, then (with two or more) one key with all of them blanked.
	 * inheritList and nullmatchList are read by position and must be at least as long as
	 * reqDimList. Example: dims [materiel, planscope, project] with nullmatch [false, true, true]
	 * and numeric values M, P, J gives "M_P_J", "M_0_J", "M_P_0", "M_0_0".
	 */
	private List<String> buildReqDimKey(DynamicObject setOffObj, SetOffDimInfo setOffDimInfo, Long productFamilyMaterialId,Map<String,Object> childinfo)
    {
        StringBuilder dimKey = new StringBuilder();
        List<String> setOffDimList = setOffDimInfo.getReqDimList();
        List<Boolean> inheritList = setOffDimInfo.getInheritList();
        List<String> res = new ArrayList<>();
        // With no source object or no dimensions, no key can be built and an empty list is
        // returned.
        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty())
        {
            return res;
        }
        // i is a 1-based position into setOffDimList, used to read the matching inheritList flag.
        int i=0;
        for (String dim : setOffDimList)
        {
        	String str = "";
        	i++;
            // A product family material id replaces the row's own material in every key, whatever
            // the inherit flag says.
            if ("materiel".equals(dim) && productFamilyMaterialId != null)
            {
                str = productFamilyMaterialId.toString();
            }
            else
            {
            	Boolean isinh = inheritList.get(i-1);
            	Object tmpobj = null;
            	// For inherited dimensions only planscope is looked up in childinfo; non-inherited
            	// dimensions always try childinfo first. A non-null childinfo value wins over the
            	// row's own field.
            	if(isinh && "planscope".equals(dim) && childinfo != null)
            	{
            		tmpobj = childinfo.get(dim);
            		
            	}else if(!isinh && childinfo != null)
            	{
            		tmpobj = childinfo.get(dim);
            	}	
            	if(tmpobj != null)
            	{
            		str = tmpobj.toString();
            	}else
            	{             		
                    Object dimObj = null;
                    // get throws when the row has no such field. The dimension is then dropped
                    // entirely, with no segment and no separator, so the key has fewer segments
                    // than dimensions.
                    try
                    {
                        dimObj = setOffObj.get(dim);
                    }
                    catch (Exception e)
                    {
                        // 取不到该维度字段时跳过
                        continue;
                    }
                    // Reference fields contribute their primary key. A null field still produces
                    // an empty segment between separators, e.g. "A_split__split_B", so segment
                    // positions are kept.
                    if (dimObj instanceof DynamicObject)
                    {
                        str = ((DynamicObject) dimObj).getPkValue().toString();
                    }
                    else
                    {
                        if (dimObj != null)
                        {
                            str = dimObj.toString();
                        }
                        else
                        {
                            str = "";
                        }
                    }	
            	}
            		
            }
            // The separator goes only between segments, never before the first one.
            if (dimKey.length() > 0)
            {
                dimKey.append("_split_");
            }
            dimKey.append(str);
        }
        // The full key is added first. It is dropped only when every segment came out empty, for
        // example a single dimension with a null value.
        if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
        {
            res.add(dimKey.toString());
        }
        //有组匹配维度，每个组匹配维度，把组内的所有维度都组成key;
        List<Boolean> nullmatchList = setOffDimInfo.getNullmatchList();
        i = 0;
        int k = 0;
        //目标匹配的index，匹配时0用0替代
        List<Integer> nullindex = new ArrayList<>();
        // First relaxed pass: each null-match dimension i produces a key where only position i is
        // blanked.
        for(Boolean nullmatch : nullmatchList)
        {
        	i++;
        	k = 0;
        	if(nullmatch)
            {
        		nullindex.add(i);
        		dimKey = new StringBuilder();
        		for (String dim : setOffDimList)
                {
                	k++;
                    String str;
                    if ("materiel".equals(dim) && productFamilyMaterialId != null)
                    {
                        str = productFamilyMaterialId.toString();
                    }
                    else
                    {
                    	Boolean isinh = inheritList.get(k-1);
                    	Object tmpobj = null;
                    	// Unlike the full-key pass, this pass consults childinfo only for
                    	// non-inherited dimensions. An inherited planscope is therefore read from
                    	// setOffObj here.
                    	if(!isinh && childinfo != null)
                    	{
                    		tmpobj = childinfo.get(dim);
                    	}
                    	if(tmpobj != null)
                    	{  
                    		// A value taken from childinfo is always blanked as "0", regardless of
                    		// its type.
                    		if(i==k)
                    		{
                    			str = "0";
                    		}else
                    		{
                    			str = tmpobj.toString();
                    		}                    		
                    	}else
                    	{
	                         Object dimObj = null;
	
	                        try
	                        {
	                            dimObj = setOffObj.get(dim);
	                        }catch (Exception e)
	                        {
	                            // 取不到该维度字段时跳过
	                            continue;
	                        }
	                        // The material segment is never blanked. It always carries the row's
	                        // real material, even when its nullmatch flag is true.
	                        if("materiel".equals(dim))
	                        {
	                    		if (dimObj instanceof DynamicObject)
	                            {
	                                str = ((DynamicObject) dimObj).getPkValue().toString();
	                            }
	                            else
	                            {
	                                if (dimObj != null)
	                                {
	                                    str = dimObj.toString();
	                                }
	                                else
	                                {
	                                    str = "";
	                                }
	                            }
	                    	}else
	                    	{
	                    		// For a blanked row value, reference, Long and BigDecimal fields
	                    		// become "0" and every other type becomes "". A null value is
	                    		// matched by none of the instanceof checks, so it also becomes "".
	                    		if(i==k)
	                    		{
	                    			if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal)
	                    			{
	                    				str = "0";
	                    			}else
	                    			{
	                    				str = "";
	                    			}
	                    		}
	                    		else
	                    		{
		                    		if (dimObj instanceof DynamicObject)
		                            {
		                                str = ((DynamicObject) dimObj).getPkValue().toString();
		                            }
		                            else
		                            {
		                                if (dimObj != null)
		                                {
		                                    str = dimObj.toString();
		                                }
		                                else
		                                {
		                                    str = "";
		                                }
		                            }
	                    		}
	                    	}
                    	}
                   }
                    if (dimKey.length() > 0)
                   {
                       dimKey.append("_split_");
                   }
                   dimKey.append(str);
                }
                // If the blanked dimension already held "0", the variant equals the full key, and
                // the contains check stops it being added twice.
                if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
                {
                    res.add(dimKey.toString());
                }
            }
        	
        }
        //nullindex.size()>=3 时，每次保留一个空匹配维度，其余空匹配维度用0组合;
        if(nullindex.size()>=3)
        {
        	for(Integer x:nullindex)
        	{
        		dimKey = new StringBuilder();
        		k = 0;
        		for (String dim : setOffDimList)
                {
                	k++;
                    String str;
                    if ("materiel".equals(dim) && productFamilyMaterialId != null)
                    {
                        str = productFamilyMaterialId.toString();
                    }
                    else
                    {
                    	Boolean isinh = inheritList.get(k-1);
                    	Object tmpobj = null;
                    	if(!isinh && childinfo != null)
                    	{
                    		tmpobj = childinfo.get(dim);
                    	}
                    	if(tmpobj != null)
                    	{
                    		// The same blanking rule applies to childinfo values: "0" at every
                    		// null-match position except x, and the real value at x.
                    		if(nullindex.contains(k) && x.intValue() != k)
                    		{
                    			str = "0";
                    		}else
                    		{
                    			str = tmpobj.toString();
                    		}
                    	}else
                    	{
	                         Object dimObj = null;
		                        try
		                        {
		                            dimObj = setOffObj.get(dim);
		                        }
		                        catch (Exception e)
		                        {
		                            // 取不到该维度字段时跳过
		                            continue;
		                        }
		                        // As in the earlier pass, material is exempt from blanking even
		                        // when it is listed in nullindex.
		                        if("materiel".equals(dim))
		                        {
		                    		if (dimObj instanceof DynamicObject)
		                            {
		                                str = ((DynamicObject) dimObj).getPkValue().toString();
		                            }
		                            else
		                            {
		                                if (dimObj != null)
		                                {
		                                    str = dimObj.toString();
		                                }
		                                else
		                                {
		                                    str = "";
		                                }
		                            }
		                    	}else
		                    	{
		                    		// Row values follow the same type rule as before: "0" for
		                    		// reference, Long and BigDecimal values, "" otherwise.
		                    		if(nullindex.contains(k) && x.intValue() != k)
		                    		{
		                    			if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal)
		                    			{
		                    				str = "0";
		                    			}else
		                    			{
		                    				str = "";
		                    			}
		                    		}
		                    		else
		                    		{
			                    		if (dimObj instanceof DynamicObject)
			                            {
			                                str = ((DynamicObject) dimObj).getPkValue().toString();
			                            }
			                            else
			                            {
			                                if (dimObj != null)
			                                {
			                                    str = dimObj.toString();
			                                }
			                                else
			                                {
			                                    str = "";
			                                }
			                            }
		                    		}
		                    	}
                    	}
                   }
                    if (dimKey.length() > 0)
                   {
                       dimKey.append("_split_");
                   }
                   dimKey.append(str);
                }
                if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
                {
                    res.add(dimKey.toString());
                }
        	}
        	
        }
        // With two or more null-match dimensions, a final key blanks all of them at once. With
        // exactly one, that key would equal the single-variant key already added, so this pass is
        // skipped.
        if(nullindex.size()>=2)
        {
        	k = 0;
    		dimKey = new StringBuilder();
    		for (String dim : setOffDimList)
            {
            	k++;
                 String str;
                if ("materiel".equals(dim) && productFamilyMaterialId != null)
                {
                    str = productFamilyMaterialId.toString();
                }
                else
                {
                	Boolean isinh = inheritList.get(k-1);
                	Object tmpobj = null;
                	if(!isinh && childinfo != null)
                	{
                		tmpobj = childinfo.get(dim);
                	}
                	if(tmpobj!=null)
                	{
                		// Every null-match position is blanked here, with no position kept.
                		if(nullindex.contains(k))
                		{
                			str = "0";
                		}else
                		{
                			str = tmpobj.toString();
                		}
                	}else
                	{
	                    Object dimObj = null;
	                    try
	                    {
	                        dimObj = setOffObj.get(dim);
	                    }catch (Exception e)
	                    {
	                        // 取不到该维度字段时跳过
	                        continue;
	                    }  
	                    if("materiel".equals(dim))
	                    {
                    		if (dimObj instanceof DynamicObject)
	                        {
	                            str = ((DynamicObject) dimObj).getPkValue().toString();
	                        }
	                        else
	                        {
	                            if (dimObj != null)
	                            {
	                                str = dimObj.toString();
	                            }
	                            else
	                            {
	                                str = "";
	                            }
	                        }
	                	}else
	                	{
	                		if(nullindex.contains(k))
	                		{
	                			// The type-dependent blank keeps this key consistent with the
	                			// per-dimension variants built above.
	                			if(dimObj instanceof DynamicObject || dimObj instanceof Long || dimObj instanceof BigDecimal)
	                			{
	                				str = "0";
	                			}else
	                			{
	                				str = "";
	                			}
	                		}
	                		else
	                		{
	                    		if (dimObj instanceof DynamicObject)
	                            {
	                                str = ((DynamicObject) dimObj).getPkValue().toString();
	                            }
	                            else
	                            {
	                                if (dimObj != null)
	                                {
	                                    str = dimObj.toString();
	                                }
	                                else
	                                {
	                                    str = "";
	                                }
	                            }
	                		}
	                	}
                	}
               }
                if (dimKey.length() > 0)
               {
                   dimKey.append("_split_");
               }
               dimKey.append(str);
            }
            // Deduplication matters here, because an all-blank key can equal an earlier variant
            // when some null-match values were already "0" or empty.
            if (!res.contains(dimKey.toString()) && !"".equals(dimKey.toString()))
            {
                res.add(dimKey.toString());
            }
        }
        // Keys run from the most specific to the most relaxed.
        return res;
    }
	
	/**
	 * Collects the keys built for each product family material id, in list order. Keys that
	 * different ids produce alike are not removed, and an empty id list gives an empty result.
	 */
	private List<String> buildDimKeyByProductFamily(DynamicObject setOffObj,SetOffDimInfo setOffDimInfo,
			List<Long> productFamilyMaterialIdList)
     {
         List<String> dimKeyList = new ArrayList<>(productFamilyMaterialIdList.size());
         for (Long productFamilyMaterialId : productFamilyMaterialIdList)
         {
             dimKeyList.addAll(buildReqDimKey(setOffObj, setOffDimInfo,productFamilyMaterialId));
         }
         return dimKeyList;
     }
	 /**
	  * Builds a single exact key with no null-match variants and no childinfo lookup. The segment
	  * rules match the full-key pass: an absent field is skipped, and null gives an empty segment.
	  */
	 private String buildProDimKey(DynamicObject setOffObj, List<String> setOffDimList,
	            Long productFamilyMaterialId)
	    {
	        StringBuilder dimKey = new StringBuilder();
	        if (setOffObj == null || setOffDimList == null || setOffDimList.isEmpty())
	        {
	            return dimKey.toString();
	        }
	        for (String dim : setOffDimList)
	        {
	            String str;
	            // When a product family material id is given, it stands in for the row's material.
	            if ("materiel".equals(dim) && productFamilyMaterialId != null)
	            {
	                str = productFamilyMaterialId.toString();
	            }
	            else
	            {
	                Object dimObj = null;
	                try
	                {
	                    dimObj = setOffObj.get(dim);
	                }
	                catch (Exception e)
	                {
	                    // 取不到该维度字段时跳过
	                    continue;
	                }
	                if (dimObj instanceof DynamicObject)
	                {
	                    str = ((DynamicObject) dimObj).getPkValue().toString();
	                }
	                else
	                {
	                    if (dimObj != null)
	                    {
	                        str = dimObj.toString();
	                    }
	                    else
	                    {
	                        str = "";
	                    }
	                }
	            }
	            if (dimKey.length() > 0)
	            {
	                dimKey.append("_split_");
	            }
	            dimKey.append(str);
	        }
	        return dimKey.toString();
	    }
	 
	 /**
	  * Unlike the other builders, material is always taken from productModelId, with "" when it is
	  * null, and an absent field still adds an empty segment. Example: dims [materiel, project]
	  * with productModelId 7 and no project field give "7_split_".
	  */
	 private String buildDimKeyWithPM(DynamicObject obj, List<String> dimList, Long productModelId)
	    {
	        if (obj != null && dimList != null && !dimList.isEmpty())
	        {
	            StringBuilder sb = new StringBuilder();

	            for (String dim : dimList)
	            {
	                String str;
	                if ("materiel".equals(dim))
	                {
	                    str = productModelId != null ? productModelId.toString() : "";
	                }
	                else
	                {
	                    Object dimObj = null;
	                    try
	                    {
	                        dimObj = obj.get(dim);
	                    }
	                    catch (Exception e)
	                    {
	                        // 取不到该维度字段时按空值拼接
	                        str = "";
	                        // The separator is appended before continuing, so the missing
	                        // dimension keeps its position in the key.
	                        if (sb.length() > 0)
	                        {
	                            sb.append("_split_");
	                        }
	                        sb.append(str);
	                        continue;
	                    }
	                    if (dimObj instanceof DynamicObject)
	                    {
	                        str = ((DynamicObject)dimObj).getPkValue().toString();
	                    }
	                    else
	                    {
	                        str = dimObj != null ? dimObj.toString() : "";
	                    }
	                }
	                if (sb.length() > 0)
	                {
	                    sb.append("_split_");
	                }
	                sb.append(str);
	            }
	            return sb.toString();
	        } else
	        {
	            // With no row or no dimensions, the key is just the product model id, or ""
	            // without one.
	            return productModelId != null ? productModelId.toString() : "";
	        }
	    }
	 
	 
	 /**
	  * Maps each material master id to its inventory info. First it queries audited (status C),
	  * enabled inventory rows that have a positive manufacturing strategy. It then queries those
	  * strategies' demandoffset and copies it onto every material using each strategy. Materials
	  * with no qualifying row are absent from the map.
	  */
	 public Map<Long,MatinvInfo> getPolicyAndMatidLst(List<Long> matidlst)
	 {
		 Map<Long,MatinvInfo> res = new HashMap<>();
		 QFilter qfilter = new QFilter("masterid","in",matidlst);
		 qfilter.and(new QFilter("status","=","C"));
		 qfilter.and(new QFilter("enable","=","1"));
		 qfilter.and(new QFilter("manustrategy",">",0));
		 DynamicObjectCollection hasmatlst = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,manustrategy", new QFilter[] {qfilter});
		 Set<Long> manustr = new HashSet<>();
		 for(DynamicObject obj : hasmatlst)
		 {
			 MatinvInfo clsmatinv = new MatinvInfo();
			 Long matid = obj.getLong("masterid");
			 Long polid = obj.getLong("manustrategy");
			 // Strategy ids are collected from every returned row, including rows later skipped as
			 // duplicates. The set removes repeats before the second query.
			 manustr.add(polid);
			 clsmatinv.setObjid(obj.getLong("id"));
			 clsmatinv.setManustrategyid(polid);
			 // The first row returned for a master wins, and later rows for the same master are
			 // ignored.
			 if(!res.containsKey(matid) && polid>0)
			 {
				 res.put(matid, clsmatinv);
			 }
		 }
		 QFilter qfilter2 = new QFilter("id","in",manustr);
		 DynamicObjectCollection manustrinfo = QueryServiceHelper.query("bd_manustrategy",
				    "id,demandoffset",
				    qfilter2.toArray());
		 for(DynamicObject obj : manustrinfo)
		 {
			 Long manuid = obj.getLong("id");
			 String settypes = obj.getString("demandoffset");
			 // Each strategy row is matched against all collected materials, so the cost is
			 // strategies times materials. A material whose strategy is not returned keeps its
			 // demand offset unset.
			 for(MatinvInfo item : res.values())
			 {
				 if(item != null && item.getManustrategyid().equals(manuid))
				 {
					 item.setDemandoffset(settypes);
				 }
			 }
		 }
		 return res;
	 }
	 /**
	  * For a new record, an empty FNSetOffList is returned without any field mapping. Otherwise
	  * request fields are set first, then provider fields overwrite the overlapping ones (order
	  * no, record date, set, tool, org, unit, material), and the configured mappings run last.
	  */
	 public FNSetOffList setSetOffValue(DynamicObject odbitem,DynamicObject ndbitem,boolean isnew)
	 {
		 FNSetOffList sOff = new FNSetOffList();
		 if(isnew)
		 {
			 return sOff;
		 }
		 if(odbitem != null)
		 {
			 sOff.setForderentryid(odbitem.getLong("billentryid"));
			 sOff.setFsetid(odbitem.getLong("setid"));
			 sOff.setFtoolid(odbitem.getLong("toolid"));
			 sOff.setForgid(odbitem.getLong("toolid.createorg"));
			 sOff.setForderno(odbitem.getString("billno"));
			 sOff.setFrowno(odbitem.getString("billrowno"));
			 sOff.setForderid(odbitem.getLong("id"));
			 sOff.setFunitid(odbitem.getLong("materiel.baseunit"));
			 sOff.setFmaterialid(odbitem.getLong("materiel"));
			 // The source material starts as the request's material. The provider branch keeps it
			 // unless it is not positive.
			 sOff.setFsrcmaterialid(odbitem.getLong("materiel"));
			 sOff.setFrpddate(odbitem.getDate("rpd"));
			 sOff.setFepddate(odbitem.getDate("epd"));
			 sOff.setFoutstockqty(odbitem.getBigDecimal("accoutqty"));
			 sOff.setFsendgoodsdate(odbitem.getDate("deleverydate"));
			 sOff.setForderstatus(odbitem.getString("bstatus"));
			 sOff.setFbilltype(odbitem.getLong("billtype"));
			 sOff.setFsaleorg(odbitem.getLong("billorg"));
			 sOff.setFfordate(odbitem.getDate("recorddate"));
			 // Three dates all start from the request's record date. The provider branch later
			 // replaces ffordate and fkqdate, leaving fokdate as the request's date.
			 sOff.setFokdate(odbitem.getDate("recorddate"));
			 sOff.setFkqdate(odbitem.getDate("recorddate"));
			 sOff.setFtrackid(odbitem.getLong("trackid"));
			 sOff.setFreqbillid(odbitem.getLong("id"));
			 sOff.setFreqorg(odbitem.getLong("stockorg"));
			 sOff.setFreqmanufactureid(odbitem.getLong("manustrategy"));
			 sOff.setFdemandoffset(odbitem.getString("demandoffset"));
			 sOff.setFreqbill(odbitem.getString("billtag"));
			 sOff.setFconfigid(odbitem.getLong("configid"));
			 sOff.setFreqreqtype(odbitem.getLong("requiretypefield"));
			 sOff.setFprojectid(odbitem.getLong("project"));
			 sOff.setFsrcwbsid(odbitem.getLong("wbs"));
			 sOff.setFplanscopeid(odbitem.getLong("planscope"));	
			 sOff.setFauxpropertyid(odbitem.getLong("auxproperty"));	
			 
		 }
		 if(ndbitem != null)
		 {
			 // The provider's material becomes the source material only when the request supplied
			 // none, i.e. the value is still not positive.
			 if(sOff.getFsrcmaterialid()<=0)
			 {
				 sOff.setFsrcmaterialid(ndbitem.getLong("materiel"));
			 }
			 sOff.setForderno(ndbitem.getString("billno"));
			 sOff.setFfordate(ndbitem.getDate("recorddate"));
			 sOff.setFplanid(ndbitem.getLong("id"));
			 sOff.setFsetoffverid(ndbitem.getLong("fcvrnnum"));
			 sOff.setFplanentryid(ndbitem.getLong("billentryid"));
			 sOff.setFkqdate(ndbitem.getDate("recorddate"));
			 sOff.setFsetid(ndbitem.getLong("setid"));
			 sOff.setFtoolid(ndbitem.getLong("toolid"));
			 sOff.setForgid(ndbitem.getLong("toolid.createorg"));
			 sOff.setFunitid(ndbitem.getLong("materiel.baseunit"));
			 sOff.setFmaterialid(ndbitem.getLong("materiel"));
			 sOff.setFprobill(ndbitem.getString("billtag"));
			 sOff.setFprobillid(ndbitem.getLong("id"));
			 //未找到对应订单时，清空需求日期和需求冲销方式；
			 if(odbitem == null)
			 {
				 // These resets run after nothing from a request was copied, so they clear
				 // whatever FNSetOffList holds by default.
				 sOff.setFrpddate(null);
				 sOff.setFepddate(null);
				 sOff.setFsendgoodsdate(null);
				 sOff.setFdemandoffset("");
			 }
			 sOff.setFproorg(ndbitem.getLong("stockorg"));
			 sOff.setFpromanufactureid(ndbitem.getLong("manustrategy"));
			 sOff.setFdemandoffproset(ndbitem.getString("demandoffset"));			 
			 sOff.setFsbilltype(ndbitem.getLong("billtype"));
			 sOff.setFbilltypetxt(ndbitem.getString("billtypetxt"));
			 sOff.setFproconfigid(ndbitem.getLong("configid"));
			 sOff.setFsupreqtype(ndbitem.getLong("requiretypefield"));
			 sOff.setFproprojectid(ndbitem.getLong("project"));
			 sOff.setFprowbsid(ndbitem.getLong("wbs"));
			 sOff.setFproplanscopeid(ndbitem.getLong("planscope"));
			 sOff.setFproauxpropertyid(ndbitem.getLong("auxproperty"));
			 sOff.setFproproductmodel(ndbitem.getLong("productmodel"));
		 }
		 // Configured mappings are appended after all fixed fields, using both rows when present.
		 setSetoffValueByFieldSet(sOff,odbitem,ndbitem);
		 return sOff;
	 }
	 // 根据报表数据设置基础信息；
	 public FNSetOffList setSetOffValueByFnReport(DynamicObject ndbitem,boolean isnew)
	 {
		 // Fills only the provider side, using report column names (planid, planbackid, unitid,
		 // org, manufactureid, settype) rather than provider bill field names. Request-side fields
		 // are added later by setSetOffValueByFnReportOrderData on the same object.
		 FNSetOffList sOff = new FNSetOffList();
		 sOff.setFsrcmaterialid(ndbitem.getLong("materiel"));
		 sOff.setFfordate(ndbitem.getDate("recorddate"));
		 sOff.setFplanid(ndbitem.getLong("planid"));
		 sOff.setFsetoffverid(ndbitem.getLong("setoffverid"));
		 sOff.setFplanentryid(ndbitem.getLong("planbackid"));
		 sOff.setFkqdate(ndbitem.getDate("recorddate"));
		 sOff.setFsetid(ndbitem.getLong("setid"));
		 sOff.setFtoolid(ndbitem.getLong("toolid"));
		 sOff.setForgid(ndbitem.getLong("toolid.createorg"));
		 sOff.setFunitid(ndbitem.getLong("unitid"));
		 sOff.setFmaterialid(ndbitem.getLong("materiel"));
		 sOff.setFprobill(ndbitem.getString("billtag"));
		 sOff.setFproorg(ndbitem.getLong("org"));
		 sOff.setFpromanufactureid(ndbitem.getLong("manufactureid"));
		 sOff.setFdemandoffproset(ndbitem.getString("settype"));		 
		 return sOff;		 
	 }
	 /**
	  * Adds order data to an existing record. odbitem, ndbitem and childitem are dereferenced
	  * without checks, so all three must be non-null. ptype "R" takes the request-side values from
	  * childitem; any other ptype, including null, takes childitem's provider-side values.
	  */
	 public FNSetOffList setSetOffValueByFnReportOrderData(DynamicObject odbitem,DynamicObject ndbitem,MatinvInfo childitem,FNSetOffList sOff,String ptype)
	 {
		 sOff.setForderno(odbitem.getString("billno"));
		 sOff.setFrowno(odbitem.getString("rowno"));
		 sOff.setFbilltype(odbitem.getLong("billtype"));
		 sOff.setForderremainqty(odbitem.getBigDecimal("orderremainqty"));
		
		
		 // Provider-side values always come from the report row's "pro*" columns; only the
		 // request-side value depends on ptype.
		 sOff.setFproconfigid(ndbitem.getLong("proconfigid"));
		 if("R".equals(ptype))
		 {
			 sOff.setFconfigid(childitem.getFconfigid());
		 }else
		 {
			 sOff.setFconfigid(childitem.getFproconfigid());
		 }
		 
		 sOff.setFproprojectid(ndbitem.getLong("proproject"));
		 if("R".equals(ptype))
		 {
			 sOff.setFprojectid(childitem.getFprojectid());
		 }else
		 {
			 sOff.setFprojectid(childitem.getFproprojectid());
		 }
		
		 sOff.setFproplanscopeid(ndbitem.getLong("proplanscope"));
		 if("R".equals(ptype))
		 {
			 sOff.setFplanscopeid(childitem.getFplanscopeid());
		 }else
		 {
			 sOff.setFplanscopeid(childitem.getFproplanscopeid());
		 }
		 
		 sOff.setFproauxpropertyid(ndbitem.getLong("proauxproperty"));
		 if("R".equals(ptype))
		 {
			 sOff.setFauxpropertyid(childitem.getFauxpropertyid());
		 }else
		 {
			 sOff.setFauxpropertyid(childitem.getFproauxpropertyid());
		 }
		
		 // In this mapping pass the value is read from each row by targetKey, whereas
		 // setSetoffValueByFieldSet reads it by srcFieldKey.
		 if(fieldSetList != null && !fieldSetList.isEmpty())
		 {
			 for(SetoffFieldSet  fieldSet :fieldSetList)
			 {
				 String targetDbKey = fieldSet.getTargetDbKey(); 
				 String targetKey = fieldSet.gettargetKey();
				 String sourceType = fieldSet.getSourceType();
				 String srcFieldKey = fieldSet.getSrcFieldKey();
				 // An entry with any blank key is skipped, including srcFieldKey, even though this
				 // pass does not read it.
				 if(StringUtils.isBlank(targetDbKey) ||
						 StringUtils.isBlank(targetKey) ||
						 StringUtils.isBlank(sourceType)||
						 StringUtils.isBlank(srcFieldKey)
					 )
				 {
					 continue;
				 }
				 // sourceType chooses which row supplies the value. Any other source type adds
				 // nothing, and a null row is skipped.
				 if("mds_providerrecord".equals(sourceType))
				 {
					 if(ndbitem != null)
					 {
						 sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbitem.get(targetKey)));
					 }
				 }else if("mds_requestrecord".equals(sourceType))
				 {
					 if(odbitem != null)
					 {
						 sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbitem.get(targetKey)));
					 }
				 }
			 }
		 }
		 return sOff;
	 }
	 /**
	  * Appends one (targetDbKey, value) pair per usable mapping. The value is read by srcFieldKey
	  * from the provider or the request row according to sourceType.
	  */
	 private void setSetoffValueByFieldSet(FNSetOffList sOff,DynamicObject odbItem,DynamicObject ndbItem)
	 {
		 if(fieldSetList == null || fieldSetList.isEmpty())
		 {
			 return;
		 }
		 for(SetoffFieldSet  fieldSet :fieldSetList)
		 {
			 String targetDbKey = fieldSet.getTargetDbKey(); 
			 String sourceType = fieldSet.getSourceType();
			 String srcFieldKey = fieldSet.getSrcFieldKey();
			 // Mappings with a blank target, source type or source field are ignored rather than
			 // reported.
			 if(StringUtils.isBlank(targetDbKey) ||
					 StringUtils.isBlank(sourceType)||
					 StringUtils.isBlank(srcFieldKey)
				 )
			 {
				 continue;
			 }
			 // A mapping whose row is null (for example a provider row with no matching request)
			 // adds nothing, so the number of pairs can vary between records.
			 if("mds_providerrecord".equals(sourceType))
			 {
				 if(ndbItem != null)
				 {
					 sOff.addFieldSetValue(new Tuple<>(targetDbKey, ndbItem.get(srcFieldKey)));
				 }
			 }else if("mds_requestrecord".equals(sourceType))
			 {
				 if(odbItem != null)
				 {
					 sOff.addFieldSetValue(new Tuple<>(targetDbKey, odbItem.get(srcFieldKey)));
				 }
			 }
		 }		 
	 }
}
