/* Replacement server (see StubServer): DPR, FIRF, SOC, team locations, marine, movements, stores & equipment, insights and the records-office device API. */
package stubs;

final class ModuleRoutes implements StubServer.Routes {
    @Override public StubServer.Resp handle(StubServer s, StubServer.Req r) throws Exception {
        return null;
    }
}
