package ru.zenrenix.taxophone.logging;

import j.a0;
import j.c0;
import j.u;

import java.io.IOException;

import ru.zenrenix.taxophone.logging2.Logger;

public class LoggingInterceptor implements u {

    private String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public c0 a(u.a chain) throws IOException {
        a0 request = chain.request();
        Logger.getInstance().logRequest(chain.request(), tag);
        return chain.c(request);
    }

}
