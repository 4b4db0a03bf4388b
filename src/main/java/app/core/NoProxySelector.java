package app.core;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * 현재 디바이스의 프록시 서버를 사용하지 않는 {@link ProxySelector}.
 */
public final class NoProxySelector extends ProxySelector {

    /** 인스턴스 단 하나. */
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    /**
     * 전달받는 ⟨uri⟩와 상관없이 고정값만 반환한다.
     *
     * @param uri null이면 {@link IllegalArgumentException} 발생. 즉 null 값 입력 불가능.
     * @return {@link Proxy#NO_PROXY} 한 항목을 가지는 리스트.
     * @throws IllegalArgumentException ⟨uri⟩를 null로 받은 경우 발생.
     */
    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return Singletons.listOf(Proxy.NO_PROXY);
    }

    /**
     * 아무 일도 하지 않는다.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
