package app.core;

import android.os.HandlerThread;
import android.os.Looper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * SSDP 검색 응답 생성, 재생 루퍼 공유 등 생성자마다 다른 값을 담는 보관 클래스.
 */
public final class UpnpDevice {

    /** 문서 URL, 동기화용 잠금 객체 등 생성자별 키 값. */
    public final Object key;
    /** USN 기본값("uuid:" 접두어 포함), 재생 루퍼 등. */
    public Object first;
    /** SSDP 검색 대상 목록, 재생 스레드 등. */
    public Object second;
    /** max-age(초), 루퍼 참조 수 등. */
    public int number;

    /**
     * number 값이 2면 2048, 3이면 512, 그 밖에는 0.
     */
    public int sizeForType() {
        int type = this.number;
        if (type != 2) {
            if (type != 3) {
                return 0;
            }
            return 512;
        }
        return 2048;
    }

    /**
     * 재생 스레드의 루퍼를 반환한다. 없으면 스레드를 새로 만들어 시작하고, 호출할 때마다 참조 수를 늘린다.
     */
    public Looper getPlaybackLooper() {
        Looper looper;
        synchronized (key) {
            if (first == null) {
                androidx.media3.common.util.Assertions.checkState(number == 0 && second == null);
                HandlerThread thread = new HandlerThread("ExoPlayer:Playback", -16);
                second = thread;
                thread.start();
                first = thread.getLooper();
            }
            number++;
            looper = (Looper) first;
        }
        return looper;
    }

    /**
     * 참조 수를 줄이고, 0이 되면 재생 스레드를 종료한다.
     */
    public void release() {
        synchronized (key) {
            androidx.media3.common.util.Assertions.checkState(number > 0);
            if (--number == 0) {
                HandlerThread thread = (HandlerThread) second;
                if (thread != null) {
                    thread.quit();
                    second = null;
                    first = null;
                }
            }
        }
    }

    /**
     * M-SEARCH에 대한 응답들을 만든다.
     *
     * @param searchTargetRaw 클라이언트가 보낸 M-SEARCH의 ST 헤더 원본. 앞뒤 공백을 제거해 쓴다.
     * @return US-ASCII로 인코딩된 응답 바이트 배열 목록.
     */
    public ArrayList buildSearchResponses(String searchTargetRaw) {
        String target = StringExt.trim(searchTargetRaw).toString();
        boolean all = StringPrefixes.matches(target, "ssdp:all");
        Iterable targets = (List) this.second;
        if (!all) {
            ArrayList matched = new ArrayList<>();
            for (Object candidate : targets) {
                if (StringPrefixes.matches((String) candidate, target)) {
                    matched.add(candidate);
                }
            }
            targets = matched;
        }
        ArrayList responses = new ArrayList<>(Iterables.sizeHint(targets));
        for (String st : (Iterable<String>) targets) {
            String usn = (String) this.first;
            if (!MediaUtil.objectsEqual(st, usn)) {
                usn = usn + "::" + st;
            }
            String response = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=" + number + "\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + (String) key + "\r\n"
                    + "SERVER: Android/1.0 UPnP/1.1 SAMPLECAST/0.1 DLNADOC/1.50\r\n"
                    + "ST: " + st + "\r\n" // search target
                    + "USN: " + usn + "\r\n"
                    + "\r\n";
            MediaUtil.checkNotNullNamed(response, "toString(...)");
            Charset charset = StandardCharsets.US_ASCII;
            responses.add(Strings.encodeChecked(charset, "US_ASCII", response, charset, "getBytes(...)"));
        }
        return responses;
    }

    /**
     * @param uuid 장치 UUID. "uuid:" 접두어를 붙여 USN으로 쓴다.
     * @param location 문서 URL. 반드시 http:// 또는 https:// 으로 시작해야 함.
     */
    public UpnpDevice(String uuid, String location) {
        MediaUtil.checkParameterNotNull(location, "location");
        this.key = location;
        this.number = 1800; // 초 단위.
        String[] targets = new String[6];
        targets[0] = "upnp:rootdevice";
        String usn = "uuid:".concat(uuid);
        this.first = usn;
        targets[1] = usn;
        targets[2] = "urn:schemas-upnp-org:device:MediaRenderer:1";
        targets[3] = "urn:schemas-upnp-org:service:AVTransport:1";
        targets[4] = "urn:schemas-upnp-org:service:RenderingControl:1";
        targets[5] = "urn:schemas-upnp-org:service:ConnectionManager:1";
        this.second = ListFactory.fromArray(targets);
        boolean http = StringPrefixes.startsWith(location, "http://", false);
        if (!(http || StringPrefixes.startsWith(location, "https://", false))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /** 재생 루퍼 공유용. 잠금 객체만 만든다. */
    public UpnpDevice() {
        this.key = new Object();
        this.first = null;
        this.second = null;
        this.number = 0;
    }

    /**
     * 목록은 null이면 빈 목록, 아니면 수정 불가 목록으로 보관한다.
     */
    public UpnpDevice(int width, String height, int level, ArrayList points, byte[] bounds) {
        this.key = height;
        this.number = level;
        this.first = (points == null) ? Collections.emptyList() : Collections.unmodifiableList(points);
        this.second = bounds;
    }

    public UpnpDevice(UUID uuid, int version, byte[] data, UUID[] watermark) {
        this.key = uuid;
        this.number = version;
        this.first = data;
        this.second = watermark;
    }
}
