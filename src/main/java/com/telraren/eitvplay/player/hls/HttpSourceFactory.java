package com.telraren.eitvplay.player.hls;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.telraren.eitvcloudapi.network.HttpRequester;

/**
 * Creates HTTP data sources that send the session cookie HttpRequester holds at creation time.
 */
public class HttpSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource.Factory()
                .setUserAgent(System.getProperty("http.agent"))
                .setAllowCrossProtocolRedirects(true)
                .createDataSource();
        String cookies = HttpRequester.getCookies();
        if (cookies != null && !cookies.isEmpty()) {
            dataSource.setRequestProperty("Cookie", cookies);
        }
        return dataSource;
    }
}
