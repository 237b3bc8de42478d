// Stand-in for the maker's per-machine credentials record (rcaConfig/MachineCredentials.json), which
// no registry serves.
package Cav.ML.Utility;

public class MachineConfig {
    String name;
    String chkgraphApiAccessToken;
    String chkgraphApiSID;
    String nvip;
    String nvTestrun;
    String nvChkgraphApiAccessToken;
    String nvChkgraphApiSID;

    public MachineConfig(String name, String chkgraphApiAccessToken, String chkgraphApiSID, String nvip,
            String nvTestrun, String nvChkgraphApiAccessToken, String nvChkgraphApiSID) {
        this.name = name;
        this.chkgraphApiAccessToken = chkgraphApiAccessToken;
        this.chkgraphApiSID = chkgraphApiSID;
        this.nvip = nvip;
        this.nvTestrun = nvTestrun;
        this.nvChkgraphApiAccessToken = nvChkgraphApiAccessToken;
        this.nvChkgraphApiSID = nvChkgraphApiSID;
    }

    public String getChkgraphApiAccessToken() {
        return chkgraphApiAccessToken;
    }

    public String getChkgraphApiSID() {
        return chkgraphApiSID;
    }
}
