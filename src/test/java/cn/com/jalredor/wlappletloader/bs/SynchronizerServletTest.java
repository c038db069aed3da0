/*
 * Drives SynchronizerServlet through real HTTP on an embedded Jetty app whose WEB-INF is built in
 * a temporary folder: startWebApp lays out ext3 files and a jar once, and each test posts
 * serialized RequestVOs and deserializes the replies. The tests pin down the compare, download,
 * class-name and package-download replies, and that bad requests get HTTP 400 with a message on
 * System.err while the servlet's thread counters count both requests and fall back to zero. All
 * tests share one app and folder, so files a test adds stay for the others.
 */
package cn.com.jalredor.wlappletloader.bs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.jalredor.wlappletloader.to.ClassFileVO;
import cn.com.jalredor.wlappletloader.to.RequestVO;
import cn.com.jalredor.wlappletloader.to.ResponseVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SynchronizerServletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestWebApp app;

	private static byte[] data = new byte[1000];

	private static Map<String, byte[]> jarEntries = new TreeMap<String, byte[]>();

	@BeforeClass
	public static void startWebApp() throws Exception {
		app = new TestWebApp(tmp.newFolder("webapp"));
		// Seed 1 makes the content repeatable; the values matter only as bytes to compare.
		new Random(1).nextBytes(data);
		app.file("WEB-INF/ext3/data.bin", data);
		// One class entry and one non-class entry in a subfolder, to show that every entry is
		// listed with '/' turned into '.'.
		jarEntries.put("p/A.class", new byte[] { 1, 2 });
		jarEntries.put("p/q/B.txt", new byte[] { 3 });
		app.jar("WEB-INF/ext3/a.jar", jarEntries);
		// A file just outside ext3, used to check that a ../ name cannot reach it.
		app.file("WEB-INF/secret.txt", new byte[] { 9 });
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		app.stop();
	}

	/**
	 * Fixed client IP; classname carries the file name for downloads and the class name for
	 * package downloads.
	 */
	private static RequestVO request(String _type, String _classname) {
		RequestVO vo = new RequestVO();
		vo.setRequestType(_type);
		vo.setClientIP("10.0.0.1");
		vo.setClassname(_classname);
		return vo;
	}

	@Test
	public void compareListsTheFilesOfTheFolderWithTheirSizes() throws Exception {
		ResponseVO ext3 = (ResponseVO) TestWebApp.read(app.post(request("compare_ext3", null)));
		HashMap expected = new HashMap();
		// Sizes come back as Long, so the literal must be 1000L; an Integer 1000 would not equal
		// the map's value.
		expected.put("data.bin", 1000L);
		// The jar's size is read from disk because it depends on how JarOutputStream wrote it.
		expected.put("a.jar", new File(app.dir, "WEB-INF/ext3/a.jar").length());
		assertEquals(expected, ext3.getUserMap());

		ResponseVO bin3 = (ResponseVO) TestWebApp.read(app.post(request("compare_bin3", null))); //没有bin3目录
		assertEquals(new HashMap(), bin3.getUserMap());
	}

	@Test
	public void downloadGivesTheWholeFileOrTheRangeAndNothingOutsideTheFolder() throws Exception {
		ResponseVO whole = (ResponseVO) TestWebApp.read(app.post(request("download_ext3", "data.bin")));
		assertEquals("data.bin", whole.getFileVOs()[0].getClassFileName());
		assertArrayEquals(data, whole.getFileVOs()[0].getByteCodes());

		RequestVO range = request("download_ext3", "data.bin");
		range.setStartPos(100);
		range.setEndPos(199);
		ResponseVO part = (ResponseVO) TestWebApp.read(app.post(range));
		// The inclusive range 100..199 equals copyOfRange(100, 200), whose end is exclusive.
		assertArrayEquals(Arrays.copyOfRange(data, 100, 200), part.getFileVOs()[0].getByteCodes());

		// The name is cut to secret.txt, which ext3 lacks, so the reply body is empty.
		assertEquals(0, app.post(request("download_ext3", "../secret.txt")).length);
	}

	@Test
	public void classNamesOfTheExt3JarsComeDeflated() throws Exception {
		// This reply is the deflated one, so it is inflated with the servlet's own decompressBytes
		// before deserializing.
		byte[] inflated = new SynchronizerServlet().decompressBytes(app.post(request("getExt3JarClsNames", null)));
		ResponseVO names = (ResponseVO) TestWebApp.read(inflated);
		// Compared as sets because the array comes from a HashSet in no fixed order.
		assertEquals(new HashSet(Arrays.asList("p.A.class", "p.q.B.txt")), new HashSet(Arrays.asList((String[]) names.getUserMap().get("FileNames"))));
	}

	@Test
	public void packageDownloadGivesTheClassesOfThatPackageOnly() throws Exception {
		app.file("WEB-INF/classes/p/C.class", new byte[] { 7, 7 });
		app.file("WEB-INF/classes/p/sub/D.class", new byte[] { 8 });
		Map<String, byte[]> lib = new TreeMap<String, byte[]>();
		lib.put("p/E.class", new byte[] { 5 });
		lib.put("p/sub/F.class", new byte[] { 6 });
		lib.put("other/G.class", new byte[] { 4 });
		// Expected result: p.C from classes and p.E from the jar; both sub classes and other/G are
		// outside package p.
		app.jar("WEB-INF/lib/l.jar", lib);

		RequestVO vo = request(null, "p.C"); //请求类型为空即下载包
		vo.setPackagename("p");
		// A TreeMap sorts by name, so the assertion does not depend on the reply order.
		TreeMap<String, byte[]> got = new TreeMap<String, byte[]>();
		for (ClassFileVO fileVO : ((ResponseVO) TestWebApp.read(app.post(vo))).getFileVOs()) {
			got.put(fileVO.getClassFileName(), fileVO.getByteCodes());
		}
		assertEquals(Arrays.asList("p.C", "p.E"), Arrays.asList(got.keySet().toArray()));
		assertArrayEquals(new byte[] { 7, 7 }, got.get("p.C"));

		vo.setPackagename("none");
		// An unknown package finds nothing, so fileVOs stays null rather than an empty array.
		assertNull(((ResponseVO) TestWebApp.read(app.post(vo))).getFileVOs());
	}

	@Test
	public void unknownTypesAndForeignClassesAreReportedAndRefused() throws Exception {
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Jetty runs in this JVM, so swapping System.err captures the servlet's messages; the
		// finally block restores it even when an assertion fails.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		// The counters are static fields in this JVM, so the before and after difference measures
		// just these two requests.
		long ll_total = SynchronizerServlet.TOTALTHREADCOUNT;
		try {
			assertEquals(400, app.send(request("nothing", null)).getResponseCode());
			HashMap foreign = new HashMap();
			// A HashMap holding a java.io.File is not a RequestVO; the error output must name that
			// class.
			foreign.put("file", new File("/"));
			assertEquals(400, app.send(foreign).getResponseCode());
		}
		finally {
			System.setErr(oldErr);
		}
		String str_err = err.toString("UTF-8");
		assertTrue(str_err, str_err.contains("未知的请求类型"));
		assertTrue(str_err, str_err.contains("java.io.File"));
		assertEquals(ll_total + 2, SynchronizerServlet.TOTALTHREADCOUNT);
		// Polls up to 100 times 10 ms, about one second, before asserting.
		for (int i = 0; i < 100 && SynchronizerServlet.THREADCOUNT != 0; i++) {
			Thread.sleep(10); //服务器线程输出应答后才减少计数
		}
		assertEquals(0, SynchronizerServlet.THREADCOUNT);
	}
}
