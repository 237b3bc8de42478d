// Stand-in for the maker's per-machine credentials record (rcaConfig/MachineCredentials.json), which
// no registry serves. Only the chkgraph access token and SID are read.
package Cav.ML.Utility;

public class MachineConfig {
    String chkgraphApiAccessToken;
    String chkgraphApiSID;

    public MachineConfig(String name, String chkgraphApiAccessToken, String chkgraphApiSID, String nvip,
            String nvTestrun, String nvChkgraphApiAccessToken, String nvChkgraphApiSID) {
        this.chkgraphApiAccessToken = chkgraphApiAccessToken;
        this.chkgraphApiSID = chkgraphApiSID;
    }

    public String getChkgraphApiAccessToken() {
        return chkgraphApiAccessToken;
    }

    public String getChkgraphApiSID() {
        return chkgraphApiSID;
    }
}
