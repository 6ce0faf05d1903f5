# Test-only: runs the stand-in stubs/server.py with two routes that only the tests may call.
# POST /__test__/credits {email, credits} pays an account's wallet (the stand-in itself never does);
# GET /__test__/region answers the region this client address posted last. StubServer.kt starts it.
import os, sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..", "stubs"))
import server
from server import ACCOUNTS, LOCK, REGIONS, ApiError


def test_credits(h):
    d = h.json_body()
    with LOCK:
        acct = ACCOUNTS.get(str(d.get("email") or "").strip().lower())
        if acct is None:
            raise ApiError(404, {"error": "unknown email"})
        acct["credits"] = round(acct["credits"] + float(d.get("credits") or 0), 2)
        h.send(200, {"email": acct["email"], "balanceCredits": acct["credits"]})


def test_region(h):
    with LOCK:
        h.send(200, REGIONS.get(h.client_address[0], {}))


server.ROUTES += [
    ("POST", r"/__test__/credits", test_credits),
    ("GET", r"/__test__/region", test_region),
]

if __name__ == "__main__":
    server.main()
