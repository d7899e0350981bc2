/* Replacement server (see StubServer): sign-in, offline data, work packages, tool checks, library and plans. */
package stubs;

final class CoreRoutes implements StubServer.Routes {
    @Override public StubServer.Resp handle(StubServer s, StubServer.Req r) throws Exception {
        return null;
    }
}
