// Stand-in for the host platform: a tenant that only has a name.
package kd.bos.tenant;

public class TenantInfo {
    private final String name;

    public TenantInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
