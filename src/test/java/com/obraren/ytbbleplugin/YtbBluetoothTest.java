/*
 * Runs the Ytbbluetooth module of each of the three hook versions against BLE printers played by
 * BlePrinter on Robolectric's shadows. Ble starts a module through its hook, turns the adapter on,
 * and calls init with a callback that collects every event the module sends later. Every other
 * call gets its own answers, and the tests read events by their type codes. Most tests loop over
 * the versions in ALL or FLOW and check what the versions share, branching on the hook only where
 * they differ. Connections that must succeed go through Ble.connect, which waits for the link and
 * for the ready or missing-features event before anything is printed.
 */
package com.obraren.ytbbleplugin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xxx.xyz.TestHost;
import com.xxx.xyz.TestHost.Answers;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.obraren.ytbbleplugin.BlePrinter.NOTIFY;
import static com.obraren.ytbbleplugin.BlePrinter.READ;
import static com.obraren.ytbbleplugin.BlePrinter.WRITE;
import static com.obraren.ytbbleplugin.BlePrinter.WRITE_NR;
import static com.xxx.xyz.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Ytbbluetooth jobs of the three versions, each started by its hook, against printers played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class YtbBluetoothTest {
    /**
     * Hook classes, one per module version; the first test maps them in this order to their module
     * classes.
     */
    static final String V1 = "com.obraren.ytbbleplugin.WTXBLEFastProxy";
    static final String V2 = "com.obraren.ytbbleplugin.WTXBLEFastV2Proxy";
    static final String V3 = "com.obraren.ytbbleplugin.WTXBLEFastV3Proxy";
    static final List<String> ALL = Arrays.asList(V1, V2, V3);
    /** The versions that pick FlowWrite, FlowWriteForQ7 and FlowWriteForV10G. */
    static final List<String> FLOW = Arrays.asList(V1, V3);
    /**
     * The default printer address; a printer that must differ from it in a test takes another
     * address.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Appended to connectPrinter so the module sets the MTU and subscribes to notifications; with
     * these options, connect waits for event 108.
     */
    static final String READY = ", isNeedSetMtu:true, isNeedOpenNotify:true";

    /** One module started by its hook, the adapter on, init called: its events land in status. */
    static class Ble {
        final UniModule module;
        final Answers status = new Answers();

        Ble(String hook) throws Exception {
            TestHost host = new TestHost(hook);
            // The adapter is switched on before the module is built, so init finds it enabled.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            module = host.module("Ytbbluetooth");
            // init's callback stays as status, so every event the module reports later lands
            // there.
            call("init", "{}");
        }

        Answers call(String method, String options) throws Exception {
            // Only init uses the shared status. Every other call answers into a fresh Answers,
            // which is returned so the caller can read it with last().
            Answers answers = method.equals("init") ? status : new Answers();
            // Reflection lets one helper call the same method name on whichever module class the
            // hook built.
            module.getClass().getMethod(method, JSONObject.class, UniJSCallback.class).invoke(module, JSON.parseObject(options), answers);
            // Running the loop 20 ms lets posted work and prompt callbacks arrive before the
            // caller checks anything.
            TestHost.runFor(20);
            return answers;
        }

        /** Asks for a connection, lets the printer take it, and waits for ready (and the subscription when asked). */
        void connect(BlePrinter printer, String options) throws Exception {
            // The link count before the call shows when the module has opened a new link.
            int links = shadowOf(printer.device).getBluetoothGatts().size();
            call("connectPrinter", "{address:'" + printer.device.getAddress() + "'" + options + "}");
            // a printer still connected is let go first, so the new link may start later
            until(() -> shadowOf(printer.device).getBluetoothGatts().size() > links);
            printer.accept();
            // With isNeedOpenNotify the last step is the subscription, event 108; without it,
            // readiness is event 102. Event 109, missing features, also ends the wait so that case
            // can be checked.
            String last = options.contains("isNeedOpenNotify") ? "108" : "102";
            until(() -> types().contains(last) || types().contains("109"));
        }

        /** Connects an MP850 and waits for both its subscriptions, ff01 and ff03. */
        BlePrinter connectMp850() throws Exception {
            return connectMp850(mp850());
        }

        BlePrinter connectMp850(BlePrinter printer) throws Exception {
            // Subscriptions from an earlier link are cleared, so the wait below needs this link's
            // own ff03 subscription.
            printer.subscribed.clear();
            connect(printer, ", isNeedOpenNotify:true");
            until(() -> printer.subscribed.contains("ff03"));
            return printer;
        }

        Answers print(String hex, String options) throws Exception {
            // Options start with a comma so they append to the JSON object.
            return call("printCmdFromHexstring", "{hex_cmd:'" + hex + "', speed:0" + options + "}");
        }

        /** The type of each event, or its step when it has none, in order. */
        List<String> types() {
            List<String> types = new ArrayList<>();
            for (JSONObject event : status.values) {
                // Events without a type are named by their step, as in step1.
                types.add(event.containsKey("type") ? event.getString("type") : "step" + event.getString("step"));
            }
            return types;
        }

        List<JSONObject> events(String type) {
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject event : status.values) {
                if (type.equals(event.getString("type"))) {
                    events.add(event);
                }
            }
            return events;
        }

        void clear() {
            // Only the collected events are cleared; the module's later events keep landing in the
            // same list.
            status.values.clear();
        }
    }

    static BlePrinter generic() {
        // 2af0 notifies and reads, and 2af1 takes writes both with and without response.
        return new BlePrinter(MAC, "Printer").service("18f0", "2af0", NOTIFY | READ, "2af1", WRITE_NR | WRITE);
    }

    static BlePrinter mp850() {
        // ff01 and ff03 both notify, and ff02 is the only write channel.
        return new BlePrinter(MAC, "MP850-01").service("ff00", "ff01", NOTIFY, "ff02", WRITE_NR, "ff03", NOTIFY);
    }

    static String bytes(int count) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Byte i is i mod 256 as two hex digits, so bytes(3) is 000102 and the text is twice
            // count long.
            hex.append(String.format("%02x", i & 0xFF));
        }
        return hex.toString();
    }

    static void adapterState(int state) {
        // Sent as the system's adapter-state broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void eachHookRegistersItsModuleWhichInitsAndFollowsTheAdapter() throws Exception {
        List<Class<?>> modules = Arrays.asList(ytbBleFastModule.class, ytbBleFastV2Module.class, ytbBleFastV3Module.class);
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            // Each hook must build its own module class, in the order of ALL.
            assertEquals(modules.get(ALL.indexOf(hook)), ble.module.getClass());
            assertEquals("0", ble.status.last().getString("type"));
            // init reports type 0 with each version's own version string.
            assertEquals(Arrays.asList("2025121502", "20240122", "2025091701").get(ALL.indexOf(hook)), ble.status.last().getString("version"));
            assertEquals("0", ble.call("retConfig", "{operateTimeout:5000}").last().getString("code"));
            assertEquals("0", ble.call("reInitBLe", "{}").last().getString("code"));
            // initBle answers nothing through its own callback.
            assertTrue(ble.call("initBle", "{}").values.isEmpty());
            adapterState(BluetoothAdapter.STATE_ON);
            TestHost.runFor(20);
            assertEquals("已打开", ble.status.last().getString("status"));
            // status holds only init's event and the adapter event, since the other calls answered
            // into their own callbacks.
            assertEquals(Arrays.asList("0", "203"), ble.types());
        }
    }

    @Test
    public void adapterStatusOpenAndClose() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            assertEquals("开启", ble.call("getBleAdapterStatus", "{}").last().getString("result"));
            ble.call("CloseBleAdapter", "{}");
            assertFalse(adapter.isEnabled());
            assertEquals("关闭", ble.call("getBleAdapterStatus", "{}").last().getString("result"));
            // OpenBleAdapter reports that a request was sent while the adapter is off, and a
            // different text once it is on.
            assertEquals("开启请求已发送", ble.call("OpenBleAdapter", "{}").last().getString("result"));
            assertTrue(adapter.isEnabled());
            assertEquals("已开启", ble.call("OpenBleAdapter", "{}").last().getString("result"));
        }
    }

    @Test
    public void searchReportsNamedDevicesThatPassTheRuleUntilStoppedOrTimedOut() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BlePrinter wanted = new BlePrinter(MAC, "MP850-01");
            BlePrinter other = new BlePrinter("AA:BB:CC:DD:EE:02", "Other");
            BlePrinter unnamed = new BlePrinter("AA:BB:CC:DD:EE:03", null);
            // The search filters on the name part MP850: Other fails the name, and the unnamed
            // printer has no name to match.
            ble.call("searchBlePrinter", "{searchName:'MP850'}");
            for (BlePrinter printer : Arrays.asList(wanted, other, unnamed)) {
                printer.advertise("02010605ff12345678");
            }
            TestHost.runFor(20);
            assertEquals("停止扫描请求已发送", ble.call("stopSearchPrinter", "{}").last().getString("msg"));
            // Events 99 and 106 bracket the search, with a single event 4 for the MP850.
            assertEquals(Arrays.asList("0", "99", "4", "106"), ble.types());
            JSONObject found = ble.events("4").get(0);
            assertEquals(MAC, found.getString("ble_address"));
            assertEquals("MP850-01", found.getString("ble_name"));
            // V2 reports the whole scan record as spaced hex, while V1 and V3 report only the
            // manufacturer data in FFValue.
            if (hook.equals(V2)) {
                assertEquals("02 01 06 05 ff 12 34 56 78", found.getString("broadcast"));
            } else {
                assertEquals("12 34 56 78", found.getString("FFValue"));
            }

            ble.clear();
            // searchMac matches the address, so only Other is reported.
            ble.call("searchBlePrinter", "{searchMac:'AA:BB:CC:DD:EE:02'}");
            for (BlePrinter printer : Arrays.asList(wanted, other, unnamed)) {
                printer.advertise("0201060000");
            }
            // No stop is called here; idling 10 seconds lets the search end on its own and report
            // 106.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Arrays.asList("99", "4", "106"), ble.types());
            assertEquals("Other", ble.events("4").get(0).getString("ble_name"));
        }
    }

    @Test
    public void ffValueIsTheManufacturerDataOfTheScanRecord() throws Exception {
        for (String hook : FLOW) {
            Ble ble = new Ble(hook);
            BlePrinter printer = new BlePrinter(MAC, "C7");
            ble.call("searchBlePrinter", "{}");
            // a structure skipped by its length, zero padding stepped over, a length past the end, no manufacturer data
            for (String record : Arrays.asList("0201060303e7fe04ffc70102", "000003ffaabb", "020106" + "09ff1234", "0201060303e7fe")) {
                printer.advertise(record);
            }
            TestHost.runFor(20);
            List<String> values = new ArrayList<>();
            for (JSONObject event : ble.events("4")) {
                values.add(event.getString("FFValue"));
            }
            // Each record gives its own event 4 in order, with the bytes after the ff type byte
            // shown upper-case and spaced.
            assertEquals(Arrays.asList("C7 01 02", "AA BB", "", ""), values);
            ble.call("stopSearchPrinter", "{}");
        }
    }

    @Test
    public void connectsAGenericPrinterThroughEveryStepToReady() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            ble.connect(generic(), READY);
            // The generic printer goes through every step once; 110 carries the MTU result and 108
            // the subscription.
            assertEquals(Arrays.asList("0", "103", "206", "step1", "207", "208", "204", "102", "209", "110", "108"), ble.types());
            JSONObject subscribed = ble.events("108").get(0);
            // The module writes to 2af1, which takes writes without response, and listens on 2af0,
            // which notifies.
            assertEquals(BlePrinter.uuid("2af1").toString(), subscribed.getString("w_uuid"));
            assertEquals(BlePrinter.uuid("2af0").toString(), subscribed.getString("n_uuid"));
            assertEquals(495, ble.events("110").get(0).getIntValue("perPackageLength"));
            JSONObject status = ble.call("queryConnectStatus", "{}").last();
            // queryConnectStatus answers 2 while connected, with the address.
            assertEquals(2, status.getIntValue("status"));
            assertTrue(status.getBooleanValue("success_connected"));
            assertEquals(MAC, status.getString("mac"));
        }
    }

    @Test
    public void printersNamedMxwUseTheAe30ServiceWithACommandChannel() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            // The name MXW01 leads the module to the ae30 service, which has two write channels,
            // ae01 and ae03.
            BlePrinter printer = new BlePrinter(MAC, "MXW01").service("ae30", "ae01", WRITE_NR, "ae02", NOTIFY, "ae03", WRITE_NR);
            ble.connect(printer, READY);
            assertTrue(ble.types().contains("108"));
            // is_command goes to ae01 and plain data to ae03, in the order of the calls.
            ble.print("5178a3", ", is_command:true");
            ble.print("0102", "");
            until(() -> printer.written.size() == 2);
            assertEquals(Arrays.asList("ae01", "ae03"), printer.targets);
            assertEquals(Arrays.asList("5178a3", "0102"), printer.written);

            // switching to another printer: its commands go to its own write channel
            ble.clear();
            BlePrinter next = new BlePrinter("AA:BB:CC:DD:EE:02", "Printer").service("18f0", "2af0", NOTIFY | READ, "2af1", WRITE_NR | WRITE);
            ble.connect(next, READY);
            ble.print("5178a3", ", is_command:true");
            until(() -> next.written.size() == 1);
            // The MXW command channel is not kept for a printer without it: the command goes to
            // 2af1, and no 51 failure event is raised.
            assertEquals(Collections.singletonList("2af1"), next.targets);
            assertTrue(ble.events("51").isEmpty());
        }
    }

    @Test
    public void mp850PrintersSubscribeToFf03ForCreditsAndMtu() throws Exception {
        for (String hook : FLOW) {
            Ble ble = new Ble(hook);
            BlePrinter printer = ble.connectMp850();
            // For an MP850 the write channel is ff02.
            assertEquals(BlePrinter.uuid("ff02").toString(), ble.events("108").get(0).getString("w_uuid"));
            // Each ff03 notification raises event 211 with the raw frame in notice. The test
            // expects 500 from 02f401, 200 from 01c8, and no data from 03.
            printer.send("ff03", "02f401");
            printer.send("ff03", "01c8");
            printer.send("ff03", "03");
            TestHost.runFor(20);
            List<JSONObject> frames = ble.events("211");
            assertEquals(3, frames.size());
            assertEquals(500, frames.get(0).getIntValue("data"));
            assertEquals(200, frames.get(1).getIntValue("data"));
            assertFalse(frames.get(2).containsKey("data"));
            assertEquals("02f401", frames.get(0).getString("notice"));
        }
    }

    @Test
    public void aPrinterWithoutNotifyOrWriteWithoutResponseIsReportedMissingFeatures() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            // A single characteristic that reads and writes with response lacks both NOTIFY and
            // WRITE_NO_RESPONSE.
            ble.connect(new BlePrinter(MAC, "Printer").service("18f0", "2af0", READ | WRITE), READY);
            List<String> types = ble.types();
            assertEquals("109", types.get(types.size() - 1));
            assertFalse(types.contains("102"));
            // No notifying characteristic is found, and the event gives it as the text null.
            assertEquals("null", ble.events("109").get(0).getString("charactristicNotiy"));
        }
    }

    @Test
    public void aFailedConnectionIsRetriedThenReported() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            // No printer takes this link. With no retries and a 500 ms limit, the attempt ends in
            // 113 with is_time_out.
            ble.call("connectPrinter", "{address:'" + MAC + "', reConnectCount:0, overTime:500}");
            until(() -> !ble.events("113").isEmpty());
            JSONObject failed = ble.events("113").get(0);
            assertTrue(failed.getBooleanValue("is_time_out"));
            assertEquals("连接失败:Timeout Exception Occurred!", failed.getString("msg"));

            ble.clear();
            BlePrinter printer = generic();
            // With one retry, the first refusal is followed by a second attempt, seen as a second
            // 206, and the second refusal ends in 113.
            ble.call("connectPrinter", "{address:'" + MAC + "', reConnectCount:1, perConnectTime:100}");
            printer.refuse();
            until(() -> ble.events("206").size() == 2);
            assertEquals("206", ble.types().get(ble.types().size() - 1));
            printer.refuse();
            TestHost.runFor(20);
            assertEquals(Arrays.asList("103", "206", "step1", "206", "113"), ble.types());
            // A refusal, unlike the timeout above, is reported without is_time_out.
            assertFalse(ble.events("113").get(0).getBooleanValue("is_time_out"));
        }
    }

    @Test
    public void anAlreadyConnectedDeviceRestartsBluetoothInstead() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BlePrinter printer = generic();
            // The printer is both bonded and reported connected, the case isCheckConnectedDevice
            // checks for.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer.device));
            shadowOf(printer.device).setConnected(true);
            ble.call("connectPrinter", "{address:'" + MAC + "', isCheckConnectedDevice:true}");
            // Instead of opening a link, the module raises 210 and turns the adapter off.
            assertEquals(Arrays.asList("0", "210"), ble.types());
            assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
            adapterState(BluetoothAdapter.STATE_OFF);
            TestHost.runFor(20);
            assertEquals("已关闭", ble.status.last().getString("status"));
            // the later versions switch Bluetooth back on
            assertEquals(!hook.equals(V1), BluetoothAdapter.getDefaultAdapter().isEnabled());
        }
    }

    @Test
    public void printSendsThePacketsInOrderWithProgress() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BlePrinter printer = generic();
            ble.connect(printer, READY);
            // package_length 100 splits 250 bytes into 100, 100 and 50 bytes, so three packets.
            // lengths counts hex characters, two per byte, which gives 200, 200 and 100.
            JSONObject started = ble.print(bytes(250), ", package_length:100").last();
            assertEquals("开始打印了", started.getString("msg"));
            // The immediate answer reports the packet length the module will use.
            assertEquals(100, started.getIntValue("packageLength"));
            until(() -> ble.events("101").size() == 3);
            assertEquals(bytes(250), printer.allWritten());
            assertEquals(Arrays.asList(200, 200, 100), lengths(printer.written));
            List<JSONObject> progress = ble.events("101");
            assertEquals(3, progress.size());
            for (int i = 0; i < 3; i++) {
                // currentIndex counts from 1, and every event carries the total of 3.
                assertEquals(i + 1, progress.get(i).getIntValue("currentIndex"));
                assertEquals(3, progress.get(i).getIntValue("totalPackages"));
            }
            assertEquals(100, progress.get(2).getIntValue("writeLenght"));
            // without package_length the MTU sets the packet size
            printer.written.clear();
            ble.print(bytes(500), "");
            until(() -> printer.written.size() == 2);
            // Without package_length the packet size follows the MTU result of 495 bytes: 500
            // bytes go as 495 and 5, that is 990 and 10 hex characters.
            assertEquals(Arrays.asList(990, 10), lengths(printer.written));
        }
    }

    static List<Integer> lengths(List<String> packets) {
        List<Integer> lengths = new ArrayList<>();
        for (String packet : packets) {
            lengths.add(packet.length());
        }
        return lengths;
    }

    @Test
    public void splitHexSendsEachSegmentInItsOwnPacketsOrWholeMultiplesOf56() throws Exception {
        for (String hook : FLOW) {
            Ble ble = new Ble(hook);
            BlePrinter printer = generic();
            ble.connect(printer, READY);
            // #@ marks segment breaks, and each segment is split on its own into 2-byte packets.
            // So aabbcc gives aabb and cc, and cc is never joined with dd.
            ble.print("aabbcc#@ddeeff00", ", package_length:2, needSplitHex:true");
            until(() -> ble.events("101").size() == 4);
            assertEquals(Arrays.asList("aabb", "cc", "ddee", "ff00"), printer.written);
            assertEquals(4, ble.events("101").get(3).getIntValue("totalPackages"));

            printer.written.clear();
            // Without #@ the text is one segment. package_length 200 is cut down to a whole
            // multiple of 56, 3 × 56 = 168 bytes, so 300 bytes go as 168 and 132, that is 336 and
            // 264 hex characters.
            ble.print(bytes(300), ", package_length:200, needSplitHex:true");
            until(() -> printer.written.size() == 2);
            assertEquals(Arrays.asList(336, 264), lengths(printer.written));
            assertEquals(bytes(300), printer.allWritten());

            // 50 is below 56, which leaves zero 56-byte pieces per packet, so the error lands on
            // status and nothing is written.
            ble.print(bytes(10), ", package_length:50, needSplitHex:true");
            assertEquals("请求参数错误:split count should higher than 0!", ble.status.last().getString("msg"));
        }
    }

    @Test
    public void v10gWriterWaitsForCreditFromFf03() throws Exception {
        for (String hook : FLOW) {
            Ble ble = new Ble(hook);
            BlePrinter printer = ble.connectMp850();
            // One byte per packet makes each credit one packet. The writer starts with 10 credits
            // and stops after 10 packets.
            ble.print(bytes(25), ", package_length:1");
            until(() -> ble.events("101").size() == 10);
            // The extra 100 ms shows the writer is really waiting and not just running behind.
            TestHost.runFor(100);
            assertEquals(10, printer.written.size());
            // The test expects 0105 to grant 5 more packets, and 01ff to grant 255, which is
            // enough for the rest.
            printer.send("ff03", "0105");
            until(() -> ble.events("101").size() == 15);
            TestHost.runFor(100);
            assertEquals(15, printer.written.size());
            printer.send("ff03", "01ff");
            until(() -> ble.events("101").size() == 25);
            assertEquals(bytes(25), printer.allWritten());
            List<JSONObject> progress = ble.events("101");
            // currentCredit is reported with each packet: 10 for the first, 1 for the tenth, then
            // 5 and 255 after each grant.
            assertEquals(10, progress.get(0).getIntValue("currentCredit"));
            assertEquals(1, progress.get(9).getIntValue("currentCredit"));
            assertEquals(5, progress.get(10).getIntValue("currentCredit"));
            assertEquals(255, progress.get(15).getIntValue("currentCredit"));
            assertEquals(1, progress.get(0).getIntValue("writeLenght"));

            // a drop while the writer waits for credit ends that job: after reconnecting, the
            // printer gets only the new job's bytes
            ble.print(bytes(25), ", package_length:1");
            // 35 is the first job's 25 packets plus 10 of the second job.
            until(() -> printer.written.size() == 35);
            printer.drop();
            TestHost.runFor(20);
            printer.written.clear();
            ble.clear();
            // Reconnecting the same printer waits for a fresh ff03 subscription.
            ble.connectMp850(printer);
            ble.print("a1a2a3", ", package_length:1");
            until(() -> printer.written.size() == 3);
            // After the grant only a1a2a3 may have arrived; nothing of the dropped job follows.
            printer.send("ff03", "0105");
            TestHost.runFor(100);
            assertEquals("a1a2a3", printer.allWritten());
        }
    }

    @Test
    public void v10gStatusFramesCancelOnOverheatOrNoPaper() throws Exception {
        for (String hook : FLOW) {
            Ble ble = new Ble(hook);
            BlePrinter printer = ble.connectMp850();
            // Each pair is a status frame sent on ff01 and the V10GStatus text the test expects
            // for it.
            String[][] frames = {{"6572723a00400000", "guore"}, {"6572723a00000c00", "quezhi"}};
            for (String[] frame : frames) {
                printer.written.clear();
                ble.clear();
                ble.print(bytes(25), ", package_length:1");
                until(() -> ble.events("101").size() == 10);
                // only one of the two paper bits: no cancel
                printer.send("ff01", "6572723a00000400");
                TestHost.runFor(100);
                assertTrue(ble.events("52").isEmpty());
                printer.send("ff01", frame[0]);
                until(() -> ble.events("52").size() == 1);
                // Events are cleared at the start of each round, so index 1 is this round's second
                // status event.
                assertEquals(frame[1], ble.events("100").get(1).getString("V10GStatus"));
                assertEquals(1, ble.events("52").size());
                // A credit grant after the cancel sends nothing more, and the job stays at its
                // first 10 packets.
                printer.send("ff03", "01ff");
                TestHost.runFor(100);
                assertEquals(10, printer.written.size());
            }
        }
    }

    @Test
    public void printerNotificationsPauseAndResumeTheWriter() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BlePrinter printer = generic();
            ble.connect(printer, READY);
            // speed 30 with one-byte packets gives 20 packets, so the pause can land before they
            // are all sent.
            ble.call("printCmdFromHexstring", "{hex_cmd:'" + bytes(20) + "', speed:30, package_length:1}");
            until(() -> printer.written.size() >= 3);
            // V2 pauses on its own frame and the other versions on aa01; aa00 resumes each of
            // them.
            printer.send("2af0", hook.equals(V2) ? "5178ae01001070ff" : "aa01");
            TestHost.runFor(60);
            // The count taken after 60 ms must not grow over the next 200 ms.
            int paused = printer.written.size();
            TestHost.runFor(200);
            assertEquals(paused, printer.written.size());
            assertTrue(paused < 20);
            printer.send("2af0", "aa00");
            until(() -> printer.written.size() == 20);
            assertEquals(bytes(20), printer.allWritten());
        }
    }

    @Test
    public void v2WriterSendsNothingOfAClearedJobAndOnePacketAtATime() throws Exception {
        Ble ble = new Ble(V2);
        BlePrinter printer = generic();
        ble.connect(printer, READY);
        ble.call("printCmdFromHexstring", "{hex_cmd:'" + bytes(20) + "', speed:30, package_length:1}");
        until(() -> printer.written.size() >= 3);
        printer.send("2af0", "5178ae01001070ff");
        TestHost.runFor(60);
        // re-initialising drops the paused job: another printer gets only its own print
        ble.call("reInitBLe", "{}");
        ble.clear();
        BlePrinter other = new BlePrinter("AA:BB:CC:DD:EE:02", "Printer").service("18f0", "2af0", NOTIFY | READ, "2af1", WRITE_NR | WRITE);
        ble.connect(other, READY);
        ble.print("a1a2", ", package_length:1");
        // Only a1a2 may arrive, with nothing left of the job that reInitBLe dropped.
        other.send("2af0", "aa00");
        until(() -> other.written.size() == 2);
        TestHost.runFor(100);
        assertEquals("a1a2", other.allWritten());
        // a second print while a packet waits for its answer starts no second write
        other.answersWrites = false;
        ble.print("b1", ", package_length:1");
        ble.print("b2", ", package_length:1");
        TestHost.runFor(100);
        // b1's write is never answered, so b2 waits behind it and never reaches the printer.
        assertEquals("a1a2b1", other.allWritten());
    }

    @Test
    public void cancelPrintStopsTheWriter() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BlePrinter printer = generic();
            ble.connect(printer, READY);
            for (String split : Arrays.asList("false", "true")) {
                printer.written.clear();
                ble.clear();
                // 200 bytes in 56-byte packets make 4 packets either way, 56, 56, 56 and 32, so
                // fewer than 4 written shows that the cancel stopped the job.
                ble.call("printCmdFromHexstring", "{hex_cmd:'" + bytes(200) + "', speed:30, package_length:56, needSplitHex:" + split + "}");
                until(() -> printer.written.size() >= 1);
                // cancelPrint answers at once through its own callback, and the stop itself is
                // reported as 52 on status.
                assertEquals("取消请求已发送", ble.call("cancelPrint", "{}").last().getString("msg"));
                until(() -> ble.events("52").size() == 1);
                TestHost.runFor(100);
                // Exactly one 52 event per cancel, even after the loop keeps running.
                assertEquals(1, ble.events("52").size());
                assertTrue(printer.written.size() < 4);
            }
        }
        Ble ble = new Ble(V1);
        BlePrinter printer = ble.connectMp850();
        ble.print(bytes(25), ", package_length:1");
        until(() -> printer.written.size() == 10);
        // cancelPrintForV10g ends a job that is waiting for credit: 52 is raised, and nothing past
        // the first 10 packets is written.
        ble.call("cancelPrintForV10g", "{}");
        until(() -> ble.events("52").size() == 1);
        assertEquals(1, ble.events("52").size());
        assertEquals(10, printer.written.size());
    }

    @Test
    public void printAnswersWhenNotConnectedAndReportsBadDataAndFailedWrites() throws Exception {
        for (String hook : FLOW) {
            Ble ble = new Ble(hook);
            // Before any connection, print answers at once through its own callback.
            assertEquals("打印机已断开", ble.print("0102", "").last().getString("msg"));
            BlePrinter printer = generic();
            ble.connect(printer, READY);
            // Empty hex and a zero package_length are rejected on status, the first with a message
            // and the second with type 53.
            ble.print("", "");
            assertEquals("请求参数错误:data is Null!", ble.status.last().getString("msg"));
            ble.print("0102", ", package_length:0");
            assertEquals("53", ble.status.last().getString("type"));
            // A 100 ms operation limit and a printer that never answers writes make the write time
            // out as event 51.
            ble.call("retConfig", "{operateTimeout:100}");
            printer.answersWrites = false;
            ble.print("0102", "");
            until(() -> ble.events("51").size() == 1);
            assertEquals("打印失败:Timeout Exception Occurred!", ble.status.last().getString("msg"));
            assertEquals("51", ble.status.last().getString("type"));
        }
        Ble ble = new Ble(V2);
        // V2 is checked here only for the not-connected answer.
        assertEquals("打印机已断开", ble.print("0102", "").last().getString("msg"));
    }

    @Test
    public void disconnectingEndsTheLinkAndReportsIt() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            BlePrinter printer = generic();
            ble.connect(printer, READY);
            // disconnectPrinter reports type 2 on status, and queryConnectStatus then answers 0.
            ble.call("disconnectPrinter", "{}");
            TestHost.runFor(20);
            assertEquals("2", ble.status.last().getString("type"));
            JSONObject status = ble.call("queryConnectStatus", "{}").last();
            assertEquals(0, status.getIntValue("status"));
            assertFalse(status.getBooleanValue("success_connected"));
            assertEquals("打印机已断开", ble.print("0102", "").last().getString("msg"));

            ble.clear();
            ble.connect(printer, READY);
            // A drop from the printer's side is reported the same way, with the printer's address.
            printer.drop();
            TestHost.runFor(20);
            assertEquals("2", ble.status.last().getString("type"));
            assertEquals(MAC, ble.status.last().getString("mac"));

            // the host destroys its modules off the main thread, here with a printer connected
            ble.clear();
            ble.connect(printer, READY);
            // destroy runs on its own thread while a printer is connected; the test passes if
            // neither it nor the loop after it throws.
            Thread destroying = new Thread(((UniDestroyableModule) ble.module)::destroy);
            destroying.start();
            destroying.join();
            TestHost.runFor(20);
        }
    }

    @Test
    public void setMtuAndOpenNotificationOnRequest() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            // openNotification answers status -1 before any link exists.
            assertEquals(-1, ble.call("openNotification", "{}").last().getIntValue("status"));
            BlePrinter printer = generic();
            // Connecting with no options skips the MTU and the subscription, so connect waits only
            // for 102.
            ble.connect(printer, "");
            assertFalse(ble.types().contains("108"));
            assertEquals(0, ble.call("openNotification", "{}").last().getIntValue("status"));
            assertTrue(ble.types().contains("108"));
            ble.call("setMtu", "{mtu:247}");
            JSONObject mtu = ble.events("110").get(0);
            assertEquals(247, mtu.getIntValue("mtu"));
            // setMtu 247 gives 239 bytes per packet, 8 fewer than the MTU. 300 bytes then go as
            // 239 and 61, that is 478 and 122 hex characters.
            assertEquals(239, mtu.getIntValue("perPackageLength"));
            ble.print(bytes(300), "");
            until(() -> printer.written.size() == 2);
            assertEquals(Arrays.asList(478, 122), lengths(printer.written));
        }
    }

    @Test
    public void checkPermissionsReportsADeniedLocationOrScans() throws Exception {
        for (String hook : ALL) {
            Ble ble = new Ble(hook);
            Application app = RuntimeEnvironment.getApplication();
            // With fine location denied, checkPermissions raises 107.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ble.module.getClass().getMethod("checkPermissions").invoke(ble.module);
            assertEquals("107", ble.status.last().getString("type"));
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // With the permission granted and GPS on, checkPermissions goes on to search and
            // raises 99, and stopSearchPrinter then ends that search.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ble.module.getClass().getMethod("checkPermissions").invoke(ble.module);
            assertEquals("99", ble.status.last().getString("type"));
            ble.call("stopSearchPrinter", "{}");
        }
    }
}
