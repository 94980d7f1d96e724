/*
 * Feeds hand-built BOSS XML files to the three import methods of HiIBossSecurity and checks the
 * rows they write into an in-memory H2 database created from boss_schema.sql. The static
 * connection db keeps that database alive for the whole class, while the importers find it through
 * the db.url system property. run calls a method by name with fixed batch numbers (H1, C1), and q
 * reads results back as one comma-joined string. Each test empties the three tables first, so its
 * assertions only see its own import.
 */
package com.brinofen.mod.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mod.HiTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The three BOSS importers against an in-memory H2 built from the shipped boss_schema.sql. */
public class HiBossImportTest {
	/**
	 * INIT runs the schema script whenever a connection opens the database. Without
	 * DB_CLOSE_DELAY, an H2 in-memory database lasts only while some connection to it is open,
	 * which db provides.
	 */
	static final String URL = "jdbc:h2:mem:boss;INIT=RUNSCRIPT FROM 'classpath:boss_schema.sql'";
	static Connection db;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void open() throws Exception {
		// Must be set before any importer runs.
		System.setProperty("db.url", URL); // read by the host's database utility on first use
		db = DriverManager.getConnection(URL);
	}

	@AfterClass
	public static void close() throws Exception {
		db.close();
	}

	@Before
	public void clean() throws Exception {
		try (Statement st = db.createStatement()) {
			// Empties all three tables before each test, so counts and ORDER BY results reflect
			// only that test's import.
			st.execute("DELETE FROM PPDTCKBOSS; DELETE FROM PTCTCKBOSS; DELETE FROM PTCTCHKSUM");
		}
	}

	/** Rows of the first column of the query with its parameters, comma-separated. */
	static String q(String sql, String... params) throws Exception {
		// Each row's first column is appended, with a comma before every row but the first; no
		// rows gives "".
		StringBuilder sb = new StringBuilder();
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setString(i + 1, params[i]);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
			}
		}
		return sb.toString();
	}

	File file(String name, String xml) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Creates parent directories, so a name such as chk/F001.xml works. The UTF-8 declaration
		// is prepended to every file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static int run(String method, String fileName) throws Exception {
		HiATLParam args = new HiATLParam();
		args.put("FileName", fileName);
		args.put("HF_BAT_NO", "H1");
		args.put("CZ_BAT_NO", "C1");
		HiIBossSecurity mod = HiTestSupport.create(HiIBossSecurity.class);
		// The lookup by name lets one helper call all three importers. A failure inside the method
		// reaches the test wrapped in InvocationTargetException.
		return (Integer) HiIBossSecurity.class.getMethod(method, HiATLParam.class, HiMessageContext.class)
				.invoke(mod, args, HiTestSupport.context(""));
	}

	static String seq(String code, String bfee, String user) {
		// TransIDO is "O" plus the code, and the party Locations are 100 and 200. The old-format
		// key is CutoffDay followed by TransIDO and the two Locations, for example
		// ...OT2040012100200.
		return "<SeqRec><ActivityCode>" + code + "</ActivityCode><TransIDO>O" + code + "</TransIDO><Bfee>" + bfee
				+ "</Bfee><Afee>50</Afee><Sfee>7</Sfee><UserID>" + user + "</UserID>"
				+ "<Oparty><Location>100</Location></Oparty><Hparty><Location>200</Location></Hparty></SeqRec>";
	}

	static String trans(String rsp, String act, String code, String req) {
		// The request sits in CDATA inside InterBOSSMsg, while RspCode and ActionCode stay outside
		// it, so the filter can read them without parsing the CDATA.
		return "<Trans><RspCode>" + rsp + "</RspCode><ActionCode>" + act + "</ActionCode><InterBOSSMsg><![CDATA["
				+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InterBOSS><ActivityCode>" + code + "</ActivityCode><TransIDO>O"
				+ "</TransIDO><SPReserve><OSNDUNS>100</OSNDUNS><HSNDUNS>200</HSNDUNS></SPReserve><SvcCont>" + req
				+ "</SvcCont></InterBOSS>]]></InterBOSSMsg></Trans>";
	}

	@Test
	public void importBossJnlFile() throws Exception {
		File f = file("jnl.xml", "<F><CutoffDay>20260101</CutoffDay><BIPs><NORMAL>" + seq("T2040012", "12345", "O'Neil")
				+ seq("T3000004", "7", "u") + seq("T2040013", "100", "u") + seq("T1001006", "100", "u")
				+ seq("T2040018", "100", "u") + seq("T9999999", "100", "u") + "</NORMAL></BIPs></F>");
		assertEquals(0, run("ImportBossJnlFile", f.getPath()));
		// codes to their table and batch, reversals flagged, T9999999 skipped
		assertEquals("T2040012 C1 0,T2040013 C1 1,T3000004 C1 0",
				q("SELECT BOSS_TX_CD||' '||CHK_BAT_NO||' '||CHK_FLG FROM PPDTCKBOSS ORDER BY 1"));
		assertEquals("T1001006 H1 0,T2040018 H1 1",
				q("SELECT BOSS_TX_CD||' '||CHK_BAT_NO||' '||CHK_FLG FROM PTCTCKBOSS ORDER BY 1"));
		// Bfee 12345 -> 12.34 (Afee 50 -> 0.05, "7" -> 0.00), quote kept, full file name, key
		assertEquals("12.34 0.05 O'Neil " + f.getPath() + " 20260101OT2040012100200",
				q("SELECT PRIN_AMT||' '||POS_FEE||' '||USR_CD||' '||CHK_FIL_NM||' '||CHK_EXT_KEY FROM PPDTCKBOSS"
						+ " WHERE BOSS_TX_CD=?", "T2040012"));
		// Bfee 7 gives 0.00, so three-digit fee units keep only two decimals.
		assertEquals("0.00", q("SELECT PRIN_AMT FROM PPDTCKBOSS WHERE BOSS_TX_CD=?", "T3000004"));
		assertCheckTimeIs24Hour();
	}

	@Test
	public void importBossJnlNewFile() throws Exception {
		String pay = "<PaymentReq><MSISDN>1380</MSISDN><BossSeq>B1</BossSeq><Payed>12345</Payed></PaymentReq>";
		String chg = "<PaymentReq><IDValue>1381</IDValue><Discount>95</Discount><Payed>12345</Payed>"
				+ "<PayedMobile>1390</PayedMobile></PaymentReq>";
		String rev = "<ReversalReq><MSISDN>1382</MSISDN><ExSeq>S9</ExSeq><Payed>12345</Payed></ReversalReq>";
		// Of the six Trans, only three qualify: RspCode 0001 and ActionCode 1 are dropped, and so
		// is T3000004, although the old-format import keeps that code.
		File f = file("chk/F001.xml", "<R><TransQueryRsp><CutoffDay>20260102</CutoffDay>" + trans("0000", "0", "T2040012", pay)
				+ trans("0000", "0", "T1001006", chg) + trans("0000", "0", "T2040018", rev) + trans("0001", "0", "T2040012", pay)
				+ trans("0000", "1", "T2040012", pay) + trans("0000", "0", "T3000004", pay) + "</TransQueryRsp></R>");
		assertEquals(0, run("ImportBossJnlNewFile", f.getPath()));
		// failed RspCode / ActionCode and codes outside the seven are skipped; file name without path
		assertEquals("T2040012 C1 B1 12.34 F001.xml",
				q("SELECT BOSS_TX_CD||' '||CHK_BAT_NO||' '||CHK_EXT_KEY||' '||TX_AMT||' '||CHK_FIL_NM FROM PPDTCKBOSS"));
		// Discount 95: PE_AMT round(12345*95/1000)/100 = 11.73; no Discount: rate 100, 12.35
		assertEquals("T1001006 H1 0 12.34 95 11.73 1390 F001.xml,T2040018 H1 1 12.34 100 12.35 S9 F001.xml",
				q("SELECT BOSS_TX_CD||' '||CHK_BAT_NO||' '||CHK_FLG||' '||TX_AMT||' '||BOSS_DIS_RAT||' '||PE_AMT||' '"
						+ "||CASE CHK_FLG WHEN '0' THEN PE_USR_ID ELSE OLD_BS_JRN END||' '||CHK_FIL_NM FROM PTCTCKBOSS ORDER BY 1"));
		assertCheckTimeIs24Hour();
	}

	/** CHK_TM is the time of TM_SMP (yyyyMMddHHmmss) in both tables. */
	static void assertCheckTimeIs24Hour() throws Exception {
		// SUBSTR(TM_SMP, 9) keeps HHmmss. A 12-hour pattern would differ only for hours 00 and
		// 13–23, so this check catches one only when the import runs at those hours.
		assertEquals("0", q("SELECT (SELECT COUNT(*) FROM PPDTCKBOSS WHERE CHK_TM<>SUBSTR(TM_SMP,9))"
				+ "+(SELECT COUNT(*) FROM PTCTCKBOSS WHERE CHK_TM<>SUBSTR(TM_SMP,9))"));
	}

	@Test
	public void importBossSumFile() throws Exception {
		// The second Recs has an empty Discount and no TxnNumber, which covers both defaults in a
		// single import.
		File f = file("sum.xml", "<S><CutoffDay>20260131</CutoffDay><Party><Location>100</Location></Party><BIPs>"
				+ "<Recs><BIPCode>B2</BIPCode><ActivityCode>T1001006</ActivityCode><Discount>95</Discount>"
				+ "<TxnNumber>12</TxnNumber><Payed>123450</Payed><TruePayed>117280</TruePayed></Recs>"
				+ "<Recs><BIPCode>B3</BIPCode><ActivityCode>T2040012</ActivityCode><Discount></Discount>"
				+ "<Payed>500</Payed><TruePayed>500</TruePayed></Recs></BIPs></S>");
		assertEquals(0, run("ImportBossSumFile", f.getPath()));
		// one row per Recs; empty Discount -> 100, missing TxnNumber -> 0; sums as written
		assertEquals("20260131 100 B2 T1001006 95 12 123450 117280,20260131 100 B3 T2040012 100 0 500 500",
				q("SELECT CHK_FIL_DT||' '||BOS_ORG||' '||BOSS_BIP_CD||' '||BOSS_TX_CD||' '||BOSS_DIS_RAT||' '||BOSS_CNT"
						+ "||' '||BOSS_SUM||' '||BOSS_TRUE_SUM FROM PTCTCHKSUM ORDER BY 1"));
	}

	@Test
	public void missingFileReturnsMinusOneAndWritesNothing() throws Exception {
		// The file is never created. Each importer must return -1, and a total row count of 0
		// shows that no partial rows were written.
		String missing = new File(tmp.getRoot(), "none.xml").getPath();
		assertEquals(-1, run("ImportBossJnlFile", missing));
		assertEquals(-1, run("ImportBossJnlNewFile", missing));
		assertEquals(-1, run("ImportBossSumFile", missing));
		assertEquals("0", q("SELECT (SELECT COUNT(*) FROM PPDTCKBOSS)+(SELECT COUNT(*) FROM PTCTCKBOSS)"
				+ "+(SELECT COUNT(*) FROM PTCTCHKSUM)"));
	}
}
