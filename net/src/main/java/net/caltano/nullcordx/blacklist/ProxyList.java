/*
 * Holds the list of proxy address strings that Gson fills from the API's JSON, with equality,
 * hashing and toString based only on that list.
 */
package net.caltano.nullcordx.blacklist;

import java.util.List;

public class ProxyList {
    private List<String> proxies;

    public List<String> getProxies() {
        return this.proxies;
    }

    public void setProxies(List<String> proxies) {
        this.proxies = proxies;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProxyList)) return false;
        final ProxyList other = (ProxyList) o;
        // canEqual lets a subclass refuse equality with a plain ProxyList, keeping equals
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$proxies = this.getProxies();
        final Object other$proxies = other.getProxies();
        if (this$proxies == null ? other$proxies != null : !this$proxies.equals(other$proxies)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ProxyList;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $proxies = this.getProxies();
        // A null list hashes to 59 + 43 = 102; an empty list, whose hashCode is 1, gives 60.
        result = result * PRIME + ($proxies == null ? 43 : $proxies.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ProxyList(proxies=" + this.getProxies() + ")";
    }

    public ProxyList() {
    }

    public ProxyList(final List<String> proxies) {
        this.proxies = proxies;
    }
}
