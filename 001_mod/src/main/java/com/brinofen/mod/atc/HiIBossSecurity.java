/*
 * Wraps node-security calls and three batch importers so the message-processing layer can call
 * them; every public entry point takes a HiATLParam argument set and a HiMessageContext. The
 * security wrappers pass their arguments to NodeSecurity, rewrap any exception as HiException, and
 * most write the result into the current message body under the name given by retName. Each
 * importer reads a reconciliation XML file and walks its records, sending one INSERT per accepted
 * record through the context's database utility. It commits every thousand records and once more
 * at the end. disableExternalEntities, esc and loadFileToString are the shared helpers the
 * importers rely on.
 */
package com.brinofen.mod.atc;

import com.cmcc.boss.security.NodeSecurity;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Holds no fields, so each call works only on its arguments, the message context and the database
 * utility reached through it.
 */
public class HiIBossSecurity {
	
	//设置密钥
    public int setKey(HiATLParam args, HiMessageContext ctx)
		throws HiException {
        // Returns whatever NodeSecurity.setKey returns, unchanged, so the caller sees that
        // library's status code rather than the 0/-1 convention the other methods use; a thrown
        // exception is rethrown wrapped by HiException.makeException.
        int ret = 0;
        String encKey = "";

        encKey = HiArgUtils.getStringNotNull(args, "key");
        try{
        	ret = NodeSecurity.setKey(encKey);
        }catch(Exception e){
        	throw HiException.makeException(e);
        }
        
        return ret;
    }
   
    //对PIN进行加密
    public int encryptPIN(HiATLParam args, HiMessageContext ctx)
		throws HiException {
        // Starts at -1 and becomes 0 only when the library returns a non-null ciphertext. On null
        // nothing is written to the body, so a caller must check the return value before reading
        // the retName node.
        int ret = -1;
        String text = "";
        String encStr = null;
        String retName = "";

        text = HiArgUtils.getStringNotNull(args, "data");
        retName = HiArgUtils.getStringNotNull(args, "retName");
        
        try{
        	encStr = NodeSecurity.encryptPIN(text);
        }catch(Exception e){
        	throw HiException.makeException(e);
        }
        
        if(encStr != null) {
        	ret = 0;
        	// The result is placed under retName in the current message's ETF body, which is how
        	// later steps of the same flow pick it up.
        	HiETF body = ctx.getCurrentMsg().getETFBody();
        	body.setGrandChildNode(retName, encStr);
        }
        return ret;
    }

    //对PIN进行解密
    public int decryptPIN(HiATLParam args, HiMessageContext ctx)
		throws HiException {
        // Follows encryptPIN step for step: -1 unless NodeSecurity.decryptPIN returns a non-null
        // plaintext, which is then stored in the body under retName.
        int ret = -1;
        String text = "";
        String decStr = null;
        String retName = "";

        text = HiArgUtils.getStringNotNull(args, "data");
        retName = HiArgUtils.getStringNotNull(args, "retName");
        
        try{
        	decStr = NodeSecurity.decryptPIN(text);
        }catch(Exception e){
        	throw HiException.makeException(e);
        }
        
        if(decStr != null) {
        	ret = 0;
        	HiETF body = ctx.getCurrentMsg().getETFBody();
        	body.setGrandChildNode(retName, decStr);
        }
        return ret;
    }

    //进行签名
    public int generateSha(HiATLParam args, HiMessageContext ctx)
		throws HiException {
        // Same shape as encryptPIN, with the digest from NodeSecurity.generateSha written under
        // retName; a null digest leaves the body untouched and returns -1.
        int ret = -1;
        String text = "";
        String shaStr = null;
        String retName = "";

        text = HiArgUtils.getStringNotNull(args, "data");
        retName = HiArgUtils.getStringNotNull(args, "retName");
        
        try{
        	shaStr = NodeSecurity.generateSha(text);
        }catch(Exception e){
        	throw HiException.makeException(e);
        }

        if(shaStr != null) {
        	ret = 0;
        	HiETF body = ctx.getCurrentMsg().getETFBody();
        	body.setGrandChildNode(retName, shaStr);
        }
        return ret;
    }
    
    //验证签名是否正确
    public int isValidSha(HiATLParam args, HiMessageContext ctx)
		throws HiException {
        // Reports the check only through the return code: 0 when NodeSecurity.isValidSha accepts
        // data against sha, -1 when it rejects it. Nothing is written to the message body, and a
        // library exception becomes a HiException rather than -1.
        int ret = -1;
        String text = "";
        String sha = "";

        text = HiArgUtils.getStringNotNull(args, "data");
        sha = HiArgUtils.getStringNotNull(args, "sha");
        
        try{
        	if(NodeSecurity.isValidSha(text, sha)){
        		ret = 0;
        	}
        }catch(Exception e){
        	throw HiException.makeException(e);
        }

        return ret;
    }

    //禁止解析外部实体
    private static void disableExternalEntities(SAXReader reader) {
    	// All three setFeature calls share one try, so if the parser rejects the first feature the
    	// other two are never attempted. A rejected feature is swallowed and the reader keeps its
    	// default behaviour. Every importer calls this before reading its file.
    	try {
    		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	} catch (SAXException e) {
    		//解析器不支持该特性时忽略
    	}
    }

    //转义SQL字符串常量中的单引号
    private static String esc(String value) {
    	// Delegates to commons-lang escapeSql, which doubles each single quote (O'Neil becomes
    	// O''Neil), so the value stays inside the quoted literal it is concatenated into. Numeric
    	// columns are appended without this call.
    	return StringEscapeUtils.escapeSql(value);
    }

    /**
     * 
     * 函数名:public int ImportBossJnlFile(HiATLParam args, HiMessageContext ctx) 
     * 功能 : 存量数据导入流水表处理 
     * @param args 
     * @param ctx
     * @return
     */
    public int ImportBossJnlFile(HiATLParam args, HiMessageContext ctx) throws HiException{
                             
		// Reads BIPs/NORMAL/SeqRec records. Each record whose ActivityCode is one of five listed
		// codes becomes a row in PPDTCKBOSS (batch number CZ_BAT_NO) or PTCTCKBOSS (batch number
		// HF_BAT_NO), and every other code is skipped. Unlike the other importers, the file is
		// parsed as it is, with no declaration or CDATA clean-up, and -1 is returned only when the
		// parser reports a DocumentException.
		int ret = -1;
    
		String sFileName ;
		String sHF_BAT_NO ;
		String sCZ_BAT_NO ;
		
		Document doc = null;
		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		     
		sFileName = HiArgUtils.getStringNotNull(args, "FileName");  //取得文件名
		
		sHF_BAT_NO = HiArgUtils.getStringNotNull(args, "HF_BAT_NO");
		
		sCZ_BAT_NO = HiArgUtils.getStringNotNull(args, "CZ_BAT_NO");
		
		// One Date is captured per call, so CHK_DT, CHK_TM and TM_SMP carry the same instant on
		// every row of the batch.
		Date date = new Date();
		
		// 20110116
		String sDate = DateFormatUtils.format(date, "yyyyMMdd");
		
		// 125423
		String sTime = DateFormatUtils.format(date, "HHmmss");
		
		// 20110116125423
		String sDateTime = DateFormatUtils.format(date, "yyyyMMddHHmmss");
		
		SAXReader reader = new SAXReader(); 
		disableExternalEntities(reader);
    	try { 
    		// SAXReader.read(String) takes the argument as a system ID, so FileName is handed to
    		// the parser as a file name or URL and the full value is later stored in CHK_FIL_NM.
    		doc = reader.read(sFileName); 
		} catch (DocumentException e) {
			log.error("\ufffd\ufffd\u0221\ufffd\u013c\ufffd\u02a7\ufffd\ufffd", e);
			return -1;
		}
		
		// Declared outside the loop but reassigned in both insert branches before use, so a value
		// never carries over between records.
		String sCHK_FLG = "0";		//流水类型  0,正向流水  1,冲正流水
		
    	Element ROOT = doc.getRootElement(); 
    	
    	// CutoffDay is read once from the root and reused for every record, both as BOSS_AC_DT and
    	// as the first piece of CHK_EXT_KEY.
    	String sCTO_DAY = ROOT.elementText("CutoffDay");
    
    	//处理第一部分流水 NORMAL
    	Element BIPs = ROOT.element("BIPs");
    	// Only the NORMAL block under BIPs is read; other children of BIPs are not visited.
    	Element NORMAL = BIPs.element("NORMAL");
        List list = NORMAL.elements("SeqRec");
        for (int i = 0; i < list.size(); i++) {
            Element SeqRec = (Element) list.get(i); 
            
            //提取核心业务字段
            String sBIP_COD = SeqRec.elementText("BIPCode");
            
            String sTTXN_CD = SeqRec.elementText("ActivityCode");
            
            String sTLOG_NO = SeqRec.elementText("ProcID");
            
            String sCLOG_NO = SeqRec.elementText("SCTransID");
            		
            String sTRAN_IDH = SeqRec.elementText("TransIDH");
            
            String sTRAN_IDO = SeqRec.elementText("TransIDO");
            
            String sHPRO_TIM = SeqRec.elementText("TransTimeH");
            
            String sOPRO_TIM = SeqRec.elementText("TransTimeO");
            
            String tempamt = SeqRec.elementTextTrim("Bfee");
            // Amount fields arrive as digit strings: the last digit is dropped and the two digits
            // before it become the decimals. Trace for Bfee "12345": "0012345", dropping the last
            // digit gives "001234", splitting gives "0012.34", parsed as 12.34. The "00" prefix
            // keeps a one-digit value workable: "7" becomes "007", then "00", then ".00", i.e.
            // 0.0. The field must hold digits, since other text fails in parseDouble.
            tempamt = "00" + SeqRec.elementTextTrim("Bfee");
            tempamt = tempamt.substring(0,tempamt.length()-1);
            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
			double dBFEE_AMT = Double.parseDouble(tempamt);				//交易金额
            
            String sBFEE_DIR = SeqRec.elementText("BfeeDir");
            
            // Same scaling as Bfee, applied to the fee.
            tempamt = "00" + SeqRec.elementTextTrim("Afee");
            tempamt = tempamt.substring(0,tempamt.length()-1);
            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
			double dAFEE_AMT = Double.parseDouble(tempamt);				//交易手续费
            
            // Same scaling again for the partner service fee.
            tempamt = "00" + SeqRec.elementTextTrim("Sfee");
            tempamt = tempamt.substring(0,tempamt.length()-1);
            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
			double dSFEE_AMT = Double.parseDouble(tempamt);				//合作伙伴服务费
            
            String sUSER_ID = SeqRec.elementText("UserID");
            // A missing UserID or UserType is stored as an empty string rather than the text null.
            sUSER_ID = sUSER_ID == null ? "" : sUSER_ID;
            
            String sUSER_TYP = SeqRec.elementText("UserType");
            sUSER_TYP = sUSER_TYP == null ? "" : sUSER_TYP;
            
            // Oparty and Hparty supply the domain and location used both in their own columns and
            // in CHK_EXT_KEY.
            Element Oparty = SeqRec.element("Oparty");
            
            String sODOMN_ID = Oparty.elementText("DomainID");
            
            String sODUNS_ID = Oparty.elementText("Location");
            
            Element Hparty = SeqRec.element("Hparty");
            
            String sHDOMN_ID = Hparty.elementText("DomainID");
            
            String sHDUNS_ID = Hparty.elementText("Location");
            
            String sCRC_FLG = SeqRec.elementText("Reversed");
            
            String sTRSP_TYP = SeqRec.elementText("ResponseType");
            
            String sTRSP_COD = SeqRec.elementText("ResponseCode");
            // ResponseType and ResponseCode get the same null-to-empty treatment before
            // concatenation.
            sTRSP_TYP = sTRSP_TYP == null ? "" : sTRSP_TYP;
            
            sTRSP_COD = sTRSP_COD == null ? "" : sTRSP_COD;
            
            String sql = "";
            // T2040012, T3000004 and T2040013 go to PPDTCKBOSS; only T2040013 is marked as a
            // reversal with CHK_FLG 1.
            if(sTTXN_CD.equals("T2040012") || sTTXN_CD.equals("T3000004") || sTTXN_CD.equals("T2040013"))        //判断业务类型 插入对应的对账表
            {
            	if(sTTXN_CD.equals("T2040013"))
            	{
            		sCHK_FLG= "1";
            	}
            	else
            	{
            		sCHK_FLG= "0";            		
            	}	
            	// CHK_EXT_KEY is CutoffDay, TransIDO, origin Location and home Location run
            	// together with no separator, each escaped separately. SIGN_FLG is always 3,
            	// CHK_STS always 0 and RUT_CORG always BOSS, and the three amounts go in unquoted
            	// as Java double text.
            	sql = "INSERT INTO PPDTCKBOSS (CHK_BAT_NO,CHK_EXT_KEY,RUT_CORG,CHK_FIL_NM,SIGN_FLG,CHK_FLG,CHK_STS," +
	    				"CHK_DT,CHK_TM,BOSS_AC_DT,BOSS_BIP_CD,BOSS_TX_CD,BOSS_BUS_JRN," +
	    				"ONE_BOSS_JRN,LAND_JRN,ORG_JRN,LAND_DTTM,ORG_DTTM," +
	    				"PRIN_AMT,PRIN_DRT,POS_FEE,FEE_AMT," +
	    				"USR_CD,TX_CUS_TYP,ORG_AP_DOM,ORG_AP_ORG,LAND_AP_DOM,LAND_AP_ORG," +
	    				"BOSS_RVS_FLG,BOSS_ERR_TYP,BOSS_ERR_CD," +
	    				"TM_SMP) VALUES ( '" +
	    				esc(sCZ_BAT_NO) + "','" + esc(sCTO_DAY) +esc(sTRAN_IDO) +
	    				esc(sODUNS_ID) + esc(sHDUNS_ID) + "','BOSS','" +esc(sFileName)+ "','3','" + sCHK_FLG + "','0','" +sDate+ "','" +sTime+ "','" +
	    				esc(sCTO_DAY) + "','" + esc(sBIP_COD) + "','" + esc(sTTXN_CD) +
	    				"','" + esc(sTLOG_NO) + "','" + esc(sCLOG_NO) + "','" + esc(sTRAN_IDH) + "','" + esc(sTRAN_IDO) + "','"+
	    				esc(sHPRO_TIM) + "','"+ esc(sOPRO_TIM) + "',"+ dBFEE_AMT +
	    				",'"+ esc(sBFEE_DIR)+ "'," + dAFEE_AMT+ ","+ dSFEE_AMT+ ",'" +
	    				esc(sUSER_ID) + "','" + esc(sUSER_TYP) + "','" + 
	    				esc(sODOMN_ID) + "','" + esc(sODUNS_ID) + "','" + esc(sHDOMN_ID) + "','" + esc(sHDUNS_ID)  +
	    				"','" + esc(sCRC_FLG) + "','" +esc(sTRSP_TYP)+ "','" +esc(sTRSP_COD)+ "','" +sDateTime+
	    				"' )";    		          	
            }
            else if(sTTXN_CD.equals("T1001006") || sTTXN_CD.equals("T2040018"))     //判断业务类型 插入对应的对账表
            {  
            	// T1001006 and T2040018 go to PTCTCKBOSS with the same column list, differing only
            	// in the table and in using HF_BAT_NO; T2040018 is the reversal.
            	if(sTTXN_CD.equals("T2040018"))
            	{
            		sCHK_FLG= "1";
            	}
            	else
            	{
            		sCHK_FLG= "0";            		
            	}     	
            	sql = "INSERT INTO PTCTCKBOSS (CHK_BAT_NO,CHK_EXT_KEY,RUT_CORG,CHK_FIL_NM,SIGN_FLG,CHK_FLG,CHK_STS," +
		    				"CHK_DT,CHK_TM,BOSS_AC_DT,BOSS_BIP_CD,BOSS_TX_CD,BOSS_BUS_JRN," +
		    				"ONE_BOSS_JRN,LAND_JRN,ORG_JRN,LAND_DTTM,ORG_DTTM," +
		    				"PRIN_AMT,PRIN_DRT,POS_FEE,FEE_AMT," +
		    				"USR_CD,TX_CUS_TYP,ORG_AP_DOM,ORG_AP_ORG,LAND_AP_DOM,LAND_AP_ORG," +
		    				"BOSS_RVS_FLG,BOSS_ERR_TYP,BOSS_ERR_CD," +
		    				"TM_SMP) VALUES ( '" +
		    				esc(sHF_BAT_NO) + "','" + esc(sCTO_DAY) + esc(sTRAN_IDO) +
		    				esc(sODUNS_ID) + esc(sHDUNS_ID) + "','BOSS','" +esc(sFileName)+ "','3','" + sCHK_FLG + "','0','" +sDate+ "','" +sTime+ "','" +
		    				esc(sCTO_DAY) + "','" + esc(sBIP_COD) + "','" + esc(sTTXN_CD) +
		    				"','" + esc(sTLOG_NO) + "','" + esc(sCLOG_NO) + "','" + esc(sTRAN_IDH) + "','" + esc(sTRAN_IDO) + "','"+
		    				esc(sHPRO_TIM) + "','"+ esc(sOPRO_TIM) + "',"+ dBFEE_AMT +
		    				",'"+ esc(sBFEE_DIR)+ "'," + dAFEE_AMT+ ","+ dSFEE_AMT+ ",'" +
		    				esc(sUSER_ID) + "','" + esc(sUSER_TYP) + "','" +
		    				esc(sODOMN_ID) + "','" + esc(sODUNS_ID) + "','" + esc(sHDOMN_ID) + "','" + esc(sHDUNS_ID)  +
		    				"','" + esc(sCRC_FLG) + "','" +esc(sTRSP_TYP)+ "','" +esc(sTRSP_COD)+ "','" +sDateTime+
		    				"' )";    	              	
	            
            }
            else
            {
            	// Records with any other activity code produce no SQL and never reach the commit
            	// check below.
            	continue;
            }

            // Rows accumulate in the open transaction until one of the commit points.
            ctx.getDataBaseUtil().execUpdate(sql);

			// The index counts every SeqRec, skipped ones included, so a commit fires after the
			// row at index 1000, 2000 and so on. If that index is a skipped record, no commit
			// happens at that boundary and the rows wait for the next one or the final commit.
			if( i > 0 && (i % 1000) == 0 ){
				ctx.getDataBaseUtil().commit();
			}
        }
        
        // The final commit covers the rows since the last boundary; it runs even when no record
        // matched, and the method then returns 0.
        ctx.getDataBaseUtil().commit();
        ret = 0;
        return ret;
    }
    
    /**
     * 
     * 函数名:ImportBossJnlNewFile(HiATLParam args, HiMessageContext ctx) 
     * 功能 : 批量对账文件流水导BOSS多级结算配置表处理
     * @param args
     * @param ctx
     * @return
     * @throws HiException
     */
    public int ImportBossJnlNewFile(HiATLParam args, HiMessageContext ctx) throws HiException{

		// Handles a query-response file of TransQueryRsp/Trans entries, each carrying an embedded
		// InterBOSS message. A Trans is kept only when RspCode is 0000, ActionCode is 0 and
		// ActivityCode is one of seven codes. T2040012, T2040015 and T2040013 go to PPDTCKBOSS
		// under CZ_BAT_NO. T1001006, T1001016, T2040018 and T2040019 go to PTCTCKBOSS under
		// HF_BAT_NO, with discount, pay way, channel and target mobile added.
		int ret = -1;
    
		String sFileName ;
		String sHF_BAT_NO ;
		String sCZ_BAT_NO ;
		
		Document doc = null;
		InputStream is =null ;
		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		     
		sFileName = HiArgUtils.getStringNotNull(args, "FileName");  //取得文件名
		
		sHF_BAT_NO = HiArgUtils.getStringNotNull(args, "HF_BAT_NO");
		
		sCZ_BAT_NO = HiArgUtils.getStringNotNull(args, "CZ_BAT_NO");
		
		Date date = new Date();
		
		// 20110116
		String sDate = DateFormatUtils.format(date, "yyyyMMdd");
		
		// 125423
		String sTime = DateFormatUtils.format(date, "HHmmss");
		
		// 20110116125423
		String sDateTime = DateFormatUtils.format(date, "yyyyMMddHHmmss");
		
		SAXReader reader = new SAXReader(); 
		disableExternalEntities(reader);
    	try { 
    		String content = "";
    		// The whole file is loaded as a UTF-8 string and rewritten before parsing. Removing
    		// the CDATA markers turns wrapped embedded messages into real child elements, which is
    		// what lets the loop below reach Trans/InterBOSSMsg/InterBOSS with element(). The
    		// known declaration spellings are removed because an embedded message's declaration
    		// cannot stand in the middle of a document.
    		content = loadFileToString(new File(sFileName));
    		content = StringUtils.remove(content, "<?xml version=\"1.0\"?>");
    		content = StringUtils.remove(content, "<![CDATA["); 
    		content = StringUtils.remove(content, "]]>"); 
    		content = StringUtils.remove(content, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    		content = StringUtils.remove(content, "<?xml version='1.0' encoding='UTF-8'?>");
    		content = StringUtils.remove(content, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    		StringBuffer tmp = new StringBuffer(content);
    		int index;
    		int end;
    		//去掉剩余的XML声明
    		while (true) {
    			// Clears any declaration left in another spelling: each pass deletes from the
    			// first "<?xml" through the first "?>" and its two characters. With "<a><?xml
    			// version='1.1'?><b/></a>", index is 3 and end is 22, so delete(3, 24) leaves
    			// "<a><b/></a>". The loop ends when either marker is gone.
    			index = tmp.indexOf("<?xml");
    			end = tmp.indexOf("?>");
    			if (log.isInfoEnabled()) {
    				log.info("index=[" + index + "] end=[" + end + "]");
    			}
    			if (index < 0 || end < 0) {
    				break;
    			}
    			tmp = tmp.delete(index, end + 2);
    		}
    		// Exactly one UTF-8 declaration is put back at the front, matching the UTF-8 bytes
    		// produced on the next line.
    		tmp.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    		is = new ByteArrayInputStream(tmp.toString().getBytes("UTF-8"));
    		
    		doc = reader.read(is); 
	} catch (DocumentException e) {
		log.error("\ufffd\ufffd\u0221\ufffd\u013c\ufffd\u02a7\ufffd\ufffd", e);
		return -1;
	} catch (IOException e) {
		log.error("", e);
		return -1;
	}
	
    	// Only the part after the last slash is kept for CHK_FIL_NM, so /data/chk/F001.xml becomes
    	// F001.xml. With no slash, lastIndexOf gives -1, the substring starts at 0 and the name is
    	// kept whole.
    	String filNam = StringUtils.substring(sFileName, StringUtils.lastIndexOf(sFileName, "/")+1);
    	sFileName = filNam;
		
		// These per-record values live outside the loop, and each accepted branch assigns the ones
		// its insert uses. iDIS_CUT, sPAY_WAY, sCNL_TPY and sOPP_MBL are set only in the
		// PTCTCKBOSS branches, which are also the only ones that write them.
		String sCHK_FLG = "";	//流水类型  0,正向流水  1,冲正流水
		
		String sPRIN_DRT = "";	//资金流向  0支出   1收入
		
		double dRTX_AMT = 0.00;	//实际交易金额
	
		double dTX_AMT = 0.00;		//交易金额
		
		String sUSER_ID = " ";
		
		String sUSER_TYP = " ";
		
		String sBOSS_BUS_JRN = " "; //boss流水

		String sOLD_BS_JRN = " ";	//原交易boss流水

		String sSBOSS_TIM = " ";	//boss交易时间
		
		int iDIS_CUT = 0;			//boss折扣率
		
		String  sPAY_WAY = " ";		//支付方式
		
		String  sCNL_TPY = " ";		//渠道类型
		
		String  sOPP_MBL = " ";		//代充目标手机号
		
    	Element ROOT = doc.getRootElement(); 
    	
    	// Here CutoffDay sits under TransQueryRsp rather than the root, and is reused for every
    	// Trans as BOSS_AC_DT.
    	Element TransQueryRsp  = ROOT.element("TransQueryRsp");
    	
    	String sCTO_DAY = TransQueryRsp.elementText("CutoffDay");
    	
    	List list = TransQueryRsp .elements("Trans");
        for (int i = 0; i < list.size(); i++) {
            Element Trans = (Element) list.get(i); 
            
            String sBOSS_ERR_CD = Trans.elementText("RspCode");
            
            String sACT_COD = Trans.elementText("ActionCode");
            
            // Only successful entries pass: RspCode must be exactly 0000 and ActionCode exactly 0.
            if(!sBOSS_ERR_CD.equals("0000")|| !sACT_COD.equals("0"))
            {
            	continue;
            }
            
            Element InterBOSSMsg = Trans.element("InterBOSSMsg");
            
            Element InterBOSS = InterBOSSMsg.element("InterBOSS");
            
            //提取核心业务字段
            String sBIP_COD = InterBOSS.elementText("BIPCode");
            
            String sTTXN_CD = InterBOSS.elementText("ActivityCode");
            
            // The whitelist is checked before any further lookup, so unrelated activity codes
            // never touch SPReserve or SvcCont.
            if(!sTTXN_CD.equals("T2040012") && !sTTXN_CD.equals("T2040015") && !sTTXN_CD.equals("T2040013")
            && !sTTXN_CD.equals("T1001006") && !sTTXN_CD.equals("T2040018") && !sTTXN_CD.equals("T1001016") && !sTTXN_CD.equals("T2040019"))
            {
            	continue;
            }
            
            String sODOMN_ID = InterBOSS.elementText("OrigDomain");
            
            String sHDOMN_ID = InterBOSS.elementText("HomeDomain");
            
            String sTLOG_NO = InterBOSS.elementText("ProcID");
            
            String sTRAN_IDO = InterBOSS.elementText("TransIDO");
            
            String sTRAN_IDH = InterBOSS.elementText("TransIDH");
            
            // A missing TransIDH is stored as a single space, the blank default this importer uses
            // where the older one uses an empty string.
            sTRAN_IDH = sTRAN_IDH == null ? " ": sTRAN_IDH;
            
            String sOPRO_TIM = InterBOSS.elementText("ProcessTime");
            
            // This format supplies no home-side time, so the LAND_DTTM column always receives a
            // single space.
            String sHPRO_TIM = " ";
            
            Element SPReserve = InterBOSS.element("SPReserve");
            
            SPReserve.elementText("CutoffDay");
            
            // OSNDUNS and HSNDUNS fill ORG_AP_ORG and LAND_AP_ORG and, for PTCTCKBOSS, part of
            // CHK_EXT_KEY.
            String sODUNS_ID = SPReserve.elementText("OSNDUNS");
            
            String sHDUNS_ID = SPReserve.elementText("HSNDUNS");
            
            // TransIDC becomes ONE_BOSS_JRN.
            String sCLOG_NO = SPReserve.elementText("TransIDC");
            
            Element SvcCont = InterBOSS.element("SvcCont");
            
            String tempamt = " " ;
            
            if(sTTXN_CD.equals("T2040012") || sTTXN_CD.equals("T2040015") || sTTXN_CD.equals("T2040013"))        //判断业务类型 插入对应的对账表
            {
            	// Payments read PaymentReq, with MSISDN as the user and a fixed user type 01;
            	// PRIN_DRT 1 marks income. dRTX_AMT equals dTX_AMT because no discount applies to
            	// these codes.
            	if(sTTXN_CD.equals("T2040012") || sTTXN_CD.equals("T2040015"))
            	{
            		sCHK_FLG= "0";
            		
            		sPRIN_DRT = "1";
            		
            		Element PaymentReq = SvcCont.element("PaymentReq");
            		
            		sUSER_ID = PaymentReq.elementText("MSISDN");
            		
            		sUSER_TYP = "01";
            		
            		sBOSS_BUS_JRN = PaymentReq.elementText("BossSeq");
            		
            		sOLD_BS_JRN = " ";
            		
            		sSBOSS_TIM = PaymentReq.elementText("ActionTime");
            		
            		// Payed uses the same scaling as the older format, so "12345" gives 12.34.
            		tempamt = "00" + PaymentReq.elementTextTrim("Payed");
		            tempamt = tempamt.substring(0,tempamt.length()-1);
		            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
					dTX_AMT = Double.parseDouble(tempamt);					//交易金额

					dRTX_AMT = dTX_AMT;
            		
            	}
            	else if(sTTXN_CD.equals("T2040013"))
            	{
            		// The reversal reads ReversalReq, takes ExSeq as the original sequence for
            		// OLD_BS_JRN and marks outflow with PRIN_DRT 0.
            		sCHK_FLG= "1";
            		
            		sPRIN_DRT = "0";
            		
            		Element ReversalReq = SvcCont.element("ReversalReq");
            		
            		sUSER_ID = ReversalReq.elementText("MSISDN");
            		
            		sUSER_TYP = "01";
            		
            		sBOSS_BUS_JRN = ReversalReq.elementText("BossSeq");
            		
            		sOLD_BS_JRN = ReversalReq.elementText("ExSeq");
            		
            		sSBOSS_TIM = ReversalReq.elementText("ActionTime");
            		
            		tempamt = "00" + ReversalReq.elementTextTrim("Payed");
		            tempamt = tempamt.substring(0,tempamt.length()-1);
		            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
					dTX_AMT = Double.parseDouble(tempamt);					//交易金额

					dRTX_AMT = dTX_AMT;
            	}
          	
            }
            else if(sTTXN_CD.equals("T1001006") || sTTXN_CD.equals("T2040018") || sTTXN_CD.equals("T1001016") || sTTXN_CD.equals("T2040019"))     //判断业务类型 插入对应的对账表
            {  
            	// T1001006 identifies the user by IDValue/IDType and the sequence by Seq, and is
            	// the only code that reads Payway, CnlTyp and PayedMobile.
            	if(sTTXN_CD.equals("T1001006"))
            	{
            		sCHK_FLG= "0";     
            		
            		sPRIN_DRT = "1";
            		
            		Element PaymentReq = SvcCont.element("PaymentReq");
            		
            		sUSER_ID = PaymentReq.elementText("IDValue");
            		
            		sUSER_TYP = PaymentReq.elementText("IDType");
            		
            		sBOSS_BUS_JRN = PaymentReq.elementText("Seq");
            		
            		sOLD_BS_JRN = " ";
            		
            		sSBOSS_TIM = PaymentReq.elementText("ActionTime");
            		
            		String sDisCut = PaymentReq.elementText("Discount");
            		
            		// Discount is a percentage; when it is absent or empty it defaults to 100,
            		// meaning no reduction. Text that is not an integer makes parseInt throw.
            		if(sDisCut != null && !"".equals(sDisCut))
            		{
            			iDIS_CUT = Integer.parseInt(sDisCut);
            		}
            		else
            		{
            			iDIS_CUT =100;
            		}
            		
            		tempamt = "00" + PaymentReq.elementTextTrim("Payed");
		            tempamt = tempamt.substring(0,tempamt.length()-1);
		            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
					dTX_AMT = Double.parseDouble(tempamt);					//交易金额

					// The real amount is rounded half-up to cents, while dTX_AMT simply drops the
					// last digit. For Payed "12345" and Discount 95: 12345*95 = 1172775, divided
					// by 1000 gives 1172.775, rounded to 1173, divided by 100 gives 11.73, against
					// a dTX_AMT of 12.34. With Discount 100 the result is 12.35, so the two
					// amounts can differ by a cent even without a discount.
					dRTX_AMT = Math.round(Double.parseDouble(PaymentReq.elementTextTrim("Payed"))*iDIS_CUT/1000.0) /100.0;		//实收金额是交易金额*折扣率
					
					sPAY_WAY = PaymentReq.elementText("Payway");
					
					sCNL_TPY = PaymentReq.elementText("CnlTyp");
					
					sOPP_MBL = PaymentReq.elementText("PayedMobile");
            	}
            	else if(sTTXN_CD.equals("T2040018"))
            	{
            		sCHK_FLG= "1";
            		
            		sPRIN_DRT = "0";
            		
            		Element ReversalReq = SvcCont.element("ReversalReq");
            		
            		sUSER_ID = ReversalReq.elementText("MSISDN");
            		
            		sUSER_TYP = "01";
            		
            		// This reversal has no BossSeq of its own, so BOSS_BUS_JRN and BOSS_JRN get a
            		// single space while ExSeq fills OLD_BS_JRN.
            		sBOSS_BUS_JRN = " ";
            		
            		sOLD_BS_JRN = ReversalReq.elementText("ExSeq");
            		
            		sSBOSS_TIM = ReversalReq.elementText("ActionTime");
            		
            		// Same Discount rule as T1001006: empty or absent means 100.
            		String sDisCut = ReversalReq.elementText("Discount");
            		
            		if(sDisCut != null && !"".equals(sDisCut))
            		{
            			iDIS_CUT = Integer.parseInt(sDisCut);
            		}
            		else
            		{
            			iDIS_CUT =100;
            		}
            		
            		tempamt = "00" + ReversalReq.elementTextTrim("Payed");
		            tempamt = tempamt.substring(0,tempamt.length()-1);
		            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
					dTX_AMT = Double.parseDouble(tempamt);					//交易金额

					dRTX_AMT = Math.round(Double.parseDouble(ReversalReq.elementTextTrim("Payed"))*iDIS_CUT/1000.0) /100.0;		//实收金额是交易金额*折扣率
					
					sPAY_WAY = " ";
					
					sCNL_TPY = " ";
					
					sOPP_MBL = " ";
            	}
            	else if(sTTXN_CD.equals("T1001016"))
            	{
            		sCHK_FLG= "0";     
            		
            		sPRIN_DRT = "1";
            		
            		Element PaymentReq = SvcCont.element("PaymentReq");
            		
            		sUSER_ID = PaymentReq.elementText("IDValue");
            		
            		sUSER_TYP = PaymentReq.elementText("IDType");
            		
            		sBOSS_BUS_JRN = PaymentReq.elementText("Seq");
            		
            		sOLD_BS_JRN = " ";
            		
            		sSBOSS_TIM = PaymentReq.elementText("ActionTime");
            		
            		// No Discount is read for T1001016 or T2040019; the rate is fixed at 100, so
            		// dRTX_AMT is Payed/1000 rounded half-up to cents.
            		iDIS_CUT =100;
            		
            		tempamt = "00" + PaymentReq.elementTextTrim("Payed");
		            tempamt = tempamt.substring(0,tempamt.length()-1);
		            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
					dTX_AMT = Double.parseDouble(tempamt);					//交易金额

					dRTX_AMT = Math.round(Double.parseDouble(PaymentReq.elementTextTrim("Payed"))*iDIS_CUT/1000.0) /100.0;		//实收金额是交易金额*折扣率
					
					sPAY_WAY = " ";
					
					sCNL_TPY = " ";
					
					sOPP_MBL = " ";
            	}
            	else if(sTTXN_CD.equals("T2040019"))
            	{
            		sCHK_FLG= "1";
            		
            		sPRIN_DRT = "0";
            		
            		Element ReversalReq = SvcCont.element("ReversalReq");
            		
            		sUSER_ID = ReversalReq.elementText("MSISDN");
            		
            		sUSER_TYP = "01";
            		
            		sBOSS_BUS_JRN = " ";
            		
            		sOLD_BS_JRN = ReversalReq.elementText("ExSeq");
            		
            		sSBOSS_TIM = ReversalReq.elementText("ActionTime");
            		
            		iDIS_CUT =100;
            		
            		tempamt = "00" + ReversalReq.elementTextTrim("Payed");
		            tempamt = tempamt.substring(0,tempamt.length()-1);
		            tempamt = tempamt.substring(0,tempamt.length()-2) + "." + tempamt.substring(tempamt.length()-2);		
					dTX_AMT = Double.parseDouble(tempamt);					//交易金额

					dRTX_AMT = Math.round(Double.parseDouble(ReversalReq.elementTextTrim("Payed"))*iDIS_CUT/1000.0) /100.0;		//实收金额是交易金额*折扣率
					
					sPAY_WAY = " ";
					
					sCNL_TPY = " ";
					
					sOPP_MBL = " ";
					
            	}
            }
            else
            {
            	continue;
            }

            // Fees and the two BOSS status flags are constant in this format: both fee columns are
            // 0.0, and BOSS_RVS_FLG and BOSS_ERR_TYP are 0. The error-code column receives
            // RspCode, which the filter has already pinned to 0000.
            double dPOS_FEE = 0.00;
            
	        double dFEE_AMT = 0.00;
		
	        String sBOSS_RVS_FLG = "0";
	        
	        String sBOSS_ERR_TYP = "0";
	        
	        String sql = "";
            
            if(sTTXN_CD.equals("T2040012") || sTTXN_CD.equals("T2040015") || sTTXN_CD.equals("T2040013"))        //判断业务类型 插入对应的对账表
            {
            	// Unlike the PTCTCKBOSS insert, CHK_EXT_KEY here is the BOSS sequence, and the
            	// same value is repeated in BOSS_JRN. The amount column is TX_AMT rather than the
            	// PRIN_AMT written by ImportBossJnlFile.
            	sql = "INSERT INTO PPDTCKBOSS (CHK_BAT_NO,CHK_EXT_KEY,RUT_CORG,CHK_FIL_NM,SIGN_FLG,CHK_FLG,CHK_STS," +
	    				"CHK_DT,CHK_TM,BOSS_AC_DT,BOSS_BIP_CD,BOSS_TX_CD,BOSS_BUS_JRN," +
	    				"ONE_BOSS_JRN,LAND_JRN,ORG_JRN,LAND_DTTM,ORG_DTTM," +
	    				"TX_AMT,PRIN_DRT,POS_FEE,FEE_AMT," +
	    				"USR_CD,TX_CUS_TYP,ORG_AP_DOM,ORG_AP_ORG,LAND_AP_DOM,LAND_AP_ORG," +
	    				"BOSS_RVS_FLG,BOSS_ERR_TYP,BOSS_ERR_CD," +
	    				"OLD_BS_JRN,BOSS_JRN," +
	    				"TM_SMP) VALUES ( '" +
	    				esc(sCZ_BAT_NO) + "','" + esc(sBOSS_BUS_JRN) +
	    				"','BOSS','" +esc(sFileName)+ "','3','" + sCHK_FLG + "','0','" +sDate+ "','" +sTime+ "','" +
	    				esc(sCTO_DAY) + "','" + esc(sBIP_COD) + "','" + esc(sTTXN_CD) +
	    				"','" + esc(sTLOG_NO) + "','" + esc(sCLOG_NO) + "','" + esc(sTRAN_IDH) + "','" + esc(sTRAN_IDO) + "','"+
	    				esc(sHPRO_TIM) + "','"+ esc(sOPRO_TIM) + "',"+ dTX_AMT +
	    				",'"+ sPRIN_DRT + "'," + dPOS_FEE+ ","+ dFEE_AMT+ ",'" +
	    				esc(sUSER_ID) + "','" + esc(sUSER_TYP) + "','" + 
	    				esc(sODOMN_ID) + "','" + esc(sODUNS_ID) + "','" + esc(sHDOMN_ID) + "','" + esc(sHDUNS_ID)  +
	    				"','" + sBOSS_RVS_FLG + "','" +sBOSS_ERR_TYP+ "','" +esc(sBOSS_ERR_CD)+ 
	    				"','" +esc(sOLD_BS_JRN)+ "','" +esc(sBOSS_BUS_JRN)+ 
	    				"','" +sDateTime+
	    				"' )";    		             
            }
            else if(sTTXN_CD.equals("T1001006") || sTTXN_CD.equals("T1001016") || sTTXN_CD.equals("T2040018") || sTTXN_CD.equals("T2040019"))     //判断业务类型 插入对应的对账表
            {       	
	            // CHK_EXT_KEY is CutoffDay, TransIDO, OSNDUNS and HSNDUNS joined with no
	            // separator. PE_USR_ID takes the target mobile, PE_AMT the discounted dRTX_AMT and
	            // BOSS_DIS_RAT the integer rate, the last two unquoted.
	            sql = "INSERT INTO PTCTCKBOSS (CHK_BAT_NO,CHK_EXT_KEY,RUT_CORG,CHK_FIL_NM,SIGN_FLG,CHK_FLG,CHK_STS," +
			    				"CHK_DT,CHK_TM,BOSS_AC_DT,BOSS_BIP_CD,BOSS_TX_CD,BOSS_BUS_JRN," +
			    				"ONE_BOSS_JRN,LAND_JRN,ORG_JRN,LAND_DTTM,ORG_DTTM," +
			    				"TX_AMT,PRIN_DRT,POS_FEE,FEE_AMT," +
			    				"USR_CD,TX_CUS_TYP,ORG_AP_DOM,ORG_AP_ORG,LAND_AP_DOM,LAND_AP_ORG," +
			    				"BOSS_RVS_FLG,BOSS_ERR_TYP,BOSS_ERR_CD,"+
			    				"BOSS_DIS_RAT,BOSS_PAY_WAY,BOSS_CNL_TYP,PE_USR_ID,PE_AMT,"+
			    				"OLD_BS_JRN,BOSS_JRN,"+
			    				"TM_SMP) VALUES ( '" +
			    				esc(sHF_BAT_NO) + "','" + esc(sCTO_DAY) + esc(sTRAN_IDO) +
			    				esc(sODUNS_ID) + esc(sHDUNS_ID) + "','BOSS','" +esc(sFileName)+ "','3','" + sCHK_FLG + "','0','" +sDate+ "','" +sTime+ "','" +
			    				esc(sCTO_DAY) + "','" + esc(sBIP_COD) + "','" + esc(sTTXN_CD) +
			    				"','" + esc(sTLOG_NO) + "','" + esc(sCLOG_NO) + "','" + esc(sTRAN_IDH) + "','" + esc(sTRAN_IDO) + "','"+
			    				esc(sHPRO_TIM) + "','"+ esc(sOPRO_TIM) + "',"+ dTX_AMT +
			    				",'"+ sPRIN_DRT + "'," + dPOS_FEE+ ","+ dFEE_AMT+ ",'" +
			    				esc(sUSER_ID) + "','" + esc(sUSER_TYP) + "','" +
			    				esc(sODOMN_ID) + "','" + esc(sODUNS_ID) + "','" + esc(sHDOMN_ID) + "','" + esc(sHDUNS_ID)  +
			    				"','" + sBOSS_RVS_FLG + "','" +sBOSS_ERR_TYP+ "','" +esc(sBOSS_ERR_CD)+
			    				"',"+ iDIS_CUT +",'"+esc(sPAY_WAY)+"','"+esc(sCNL_TPY)+"','"+esc(sOPP_MBL)+"',"+ dRTX_AMT +","+
			    				"'" +esc(sOLD_BS_JRN)+ "','" +esc(sBOSS_BUS_JRN)+ 
			    				"','" +sDateTime+
			    				"' )";    	              	
	            
            }
            else
            {
            	continue;
            }
            

            ctx.getDataBaseUtil().execUpdate(sql);

			// As in ImportBossJnlFile, the index includes filtered Trans entries, so a boundary
			// that lands on a skipped entry moves the commit to the next boundary or the final
			// commit.
			if( i > 0 && (i % 1000) == 0 ){
				ctx.getDataBaseUtil().commit();
			}
        }
        
        // Commits whatever the last boundary left open and returns 0, also when every entry was
        // filtered out.
        ctx.getDataBaseUtil().commit();
        ret = 0;
        return ret;
    }
    
    /**
     * 
     * 函数名:ImportBossSumFile(HiATLParam args, HiMessageContext ctx) 
     * 功能 : 日月汇总文件入库boss对账汇总表
     * @param args
     * @param ctx
     * @return
     * @throws HiException
     */
    public int ImportBossSumFile(HiATLParam args, HiMessageContext ctx) throws HiException {
        // Cleans the text the same way as ImportBossJnlNewFile, then writes one PTCTCHKSUM row per
        // BIPs/Recs entry with no activity-code filtering. CutoffDay and the Party Location are
        // read once from the root and repeated on every row.
        int ret = -1;
        String sFileName ;
		Document doc = null;
		InputStream is = null;
		
		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

    	sFileName = HiArgUtils.getStringNotNull(args, "FileName");
		
		Date date = new Date();
		
		String sDateTime = DateFormatUtils.format(date, "yyyyMMddHHmmss");
		SAXReader reader = new SAXReader();
		disableExternalEntities(reader);
		try { 
		    	String content = "";
		    	content = loadFileToString(new File(sFileName));
		    	content = StringUtils.remove(content, "<?xml version=\"1.0\"?>");
		    	content = StringUtils.remove(content, "<![CDATA["); 
		    	content = StringUtils.remove(content, "]]>"); 
		    	content = StringUtils.remove(content, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		    	content = StringUtils.remove(content, "<?xml version='1.0' encoding='UTF-8'?>");
		    	content = StringUtils.remove(content, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		    	StringBuffer tmp = new StringBuffer(content);
		    	int index;
		    	int end;
		    	//去掉剩余的XML声明
		    	while (true) {
		    		index = tmp.indexOf("<?xml");
		    		end = tmp.indexOf("?>");
		    		if (log.isInfoEnabled()) {
		    			log.info("index=[" + index + "] end=[" + end + "]");
		    		}
		    		if (index < 0 || end < 0) {
		    			break;
		    		}
		    		tmp = tmp.delete(index, end + 2);
		    	}
		    	tmp.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		    	is = new ByteArrayInputStream(tmp.toString().getBytes("UTF-8"));
		    		
		    	doc = reader.read(is);
		    	 
				
		} catch (DocumentException e) {
			log.error("\ufffd\ufffd\u0221\ufffd\u013c\ufffd\u02a7\ufffd\ufffd", e);
			return -1;
		} catch (IOException e) {
			log.error("", e);
			return -1;
		}
		
		int iDIS_CUT = 0;			//boss折扣率	
		
		int iBOSS_CNT = 0;		//boss流水总数
		
		Element ROOT = doc.getRootElement(); 
    	
    	String sCTO_DAY = ROOT.elementText("CutoffDay");
    	
    	Element Party = ROOT.element("Party");
    	
    	String sBOS_ORG = Party.elementText("Location");
    	
    	Element BIPs = ROOT.element("BIPs");
    	
    	List list =BIPs.elements("Recs");
    	for (int i = 0; i < list.size(); i++) {
            Element Recs = (Element) list.get(i);
            
            String sBIP_COD = Recs.elementText("BIPCode");
            
            String sTTXN_CD = Recs.elementText("ActivityCode");
            
            // A missing or empty Discount becomes 100, and a missing or empty TxnNumber becomes 0.
            // Both are reset on every record, so no value leaks from the previous Recs.
            String sDisCut = Recs.elementText("Discount");
    		
    		if(sDisCut != null && !"".equals(sDisCut))
    		{
    			iDIS_CUT = Integer.parseInt(sDisCut);
    		}
    		else
    		{
    			iDIS_CUT =100;
    		}
            
            String sBOSS_CNT = Recs.elementText("TxnNumber");
            
            if(sBOSS_CNT != null && !"".equals(sBOSS_CNT))
    		{
    			iBOSS_CNT = Integer.parseInt(sBOSS_CNT);
    		}
    		else
    		{
    			iBOSS_CNT =0;
    		}
            
            // Payed and TruePayed go into quoted string columns exactly as written in the file,
            // with none of the digit-dropping scaling applied to journal amounts.
            String sBOSS_SUM = Recs.elementText("Payed");
            
            String sBOSS_TRUE_SUM = Recs.elementText("TruePayed");

            String sql = "";
            
            sql = "INSERT INTO PTCTCHKSUM (CHK_FIL_DT,BOS_ORG,BOSS_BIP_CD,BOSS_TX_CD,BOSS_DIS_RAT,BOSS_CNT,BOSS_SUM,BOSS_TRUE_SUM,TM_SMP) VALUES ( '" +esc(sCTO_DAY) +
		    		"','" +esc(sBOS_ORG)+ "','" + esc(sBIP_COD)+ "','" + esc(sTTXN_CD)+ "'," +iDIS_CUT+ "," +iBOSS_CNT+ "," +
		    		"'" +esc(sBOSS_SUM)+ "','" +esc(sBOSS_TRUE_SUM)+"','" +sDateTime+"' )";
            
            ctx.getDataBaseUtil().execUpdate(sql);
            
            // Every Recs entry is inserted, so each thousandth index is a written row and the
            // periodic commit always fires on schedule.
            if( i > 0 && (i % 1000) == 0 ){
				ctx.getDataBaseUtil().commit();
			}
    	}
    	
    	// Final commit for the rows after the last boundary.
    	ctx.getDataBaseUtil().commit();
        ret = 0;
        return ret;
    }
   
    /**
     * Reads the whole file into memory and decodes it as UTF-8 in one step, so a multi-byte
     * character split across two 4096-byte reads still decodes correctly. The output buffer starts
     * at the file length, or at 1024 bytes when the length reports 0. The stream is closed in
     * finally, and any exception from close is discarded so it cannot replace the result or an
     * earlier IOException.
     */
    public String loadFileToString(File f) throws IOException {
		InputStream is = null;
		String ret = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			long contentLength = f.length();
			ByteArrayOutputStream outstream = new ByteArrayOutputStream(
					contentLength > 0 ? (int) contentLength : 1024);
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at end of stream; for a non-empty buffer a FileInputStream blocks
			// rather than returning 0, so the loop ends only at end of file or on an exception.
			while ((len = is.read(buffer)) > 0) {
				outstream.write(buffer, 0, len);
			}

			ret = outstream.toString("UTF-8");

			outstream.close();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return ret;
	}
}
