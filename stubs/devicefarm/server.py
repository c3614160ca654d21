#!/usr/bin/env python3
"""Stand-in for AWS Device Farm, the cloud service that runs tests on real phones; it is not AWS.

An HTTPS server on 127.0.0.1 that answers the Device Farm operations that tooling/devicefarm calls through the real
AWS CLI and curl, for its tests and example. Its phones are read from a folder (--devices):
    <device pool>/<device>/os               the Android version
    <device pool>/<device>/instrument.log   the instrumentation output this device gives for a run
    <device pool>/<device>/*.png            its screenshots
A job FAILED when its log has a line FAILURES!!!, ERRORED when the device has no instrument.log, else PASSED.

    server.py --devices DIR --state DIR [--port N] [--scheduling-polls N]

Once it serves, STATE/env holds the environment (KEY=VALUE lines) that points the AWS CLI and curl at it.
"""
import argparse
import json
import os
import pathlib
import ssl
import subprocess
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARN = "arn:aws:devicefarm:us-west-2:000000000000:"
OPERATIONS = {"ListDevicePools", "CreateUpload", "GetUpload", "ScheduleRun", "GetRun", "StopRun", "ListJobs",
              "ListArtifacts"}


class DeviceFarm:
    def __init__(self, devices, url, scheduling_polls):
        self.devices, self.url, self.scheduling_polls = devices, url, scheduling_polls
        self.uploads, self.runs, self.jobs, self.numbered_jobs = {}, {}, {}, []
        self.lock = threading.Lock()

    def ListDevicePools(self, request):
        pools = sorted(pool.name for pool in self.devices.iterdir() if pool.is_dir())
        return {"devicePools": [{"name": name, "arn": ARN + "devicepool:" + name} for name in pools]}

    def CreateUpload(self, request):
        upload_id = str(uuid.uuid4())
        upload = {"arn": ARN + "upload:" + upload_id, "name": request["name"], "type": request["type"],
                  "status": "INITIALIZED", "url": f"{self.url}/uploads/{upload_id}"}
        self.uploads[upload_id] = upload
        return {"upload": upload}

    def receive_upload(self, upload_id):
        self.uploads[upload_id]["status"] = "SUCCEEDED"

    def GetUpload(self, request):
        return {"upload": self.uploads[request["arn"].rpartition(":")[2]]}

    def ScheduleRun(self, request):
        pool = self.devices / request["devicePoolArn"].partition("devicepool:")[2]
        run_id = request["projectArn"].rpartition(":")[2] + "/" + str(uuid.uuid4())
        run = {"arn": ARN + "run:" + run_id, "name": request.get("name", ""), "status": "SCHEDULING",
               "polls": 0, "started": time.time(), "minutes": 0.0, "jobs": []}
        for device in sorted(d for d in pool.iterdir() if d.is_dir()):
            job = {"arn": f"{ARN}job:{run_id}/{len(run['jobs']):05d}", "name": device.name, "status": "PENDING",
                   "result": "PENDING", "folder": device, "number": len(self.numbered_jobs),
                   "device": {"arn": ARN + "device:" + device.name, "name": device.name,
                              "os": (device / "os").read_text().strip(), "platform": "ANDROID"}}
            self.jobs[job["arn"]] = job
            self.numbered_jobs.append(job)
            run["jobs"].append(job)
        self.runs[run["arn"]] = run
        return {"run": self.view(run)}

    def GetRun(self, request):
        run = self.runs[request["arn"]]
        run["polls"] += 1
        if run["status"] != "COMPLETED" and run["polls"] > self.scheduling_polls + 1:
            self.complete(run)
        elif run["status"] != "COMPLETED" and run["polls"] > self.scheduling_polls:
            run["status"] = "RUNNING"
        return {"run": self.view(run)}

    def StopRun(self, request):
        run = self.runs[request["arn"]]
        self.complete(run, "STOPPED")
        return {"run": self.view(run)}

    def ListJobs(self, request):
        return {"jobs": [{key: job[key] for key in ("arn", "name", "status", "result", "device")}
                         for job in self.runs[request["arn"]]["jobs"]]}

    def ListArtifacts(self, request):
        job = self.jobs[request["arn"]]
        if job["status"] != "COMPLETED":
            return {"artifacts": []}
        if request["type"] == "SCREENSHOT":
            files = [(png, "SCREENSHOT", png.stem) for png in sorted(job["folder"].glob("*.png"))]
        else:
            files = [(log, "TESTSPEC_OUTPUT", "TestSpec Output") for log in [job["folder"] / "instrument.log"]
                     if log.is_file()]
        return {"artifacts": [{"arn": f"{job['arn']}/{path.name}", "name": name, "type": kind,
                               "extension": path.suffix[1:], "url": f"{self.url}/artifacts/{job['number']}/{path.name}"}
                              for path, kind, name in files]}

    def artifact(self, number, name):
        return (self.numbered_jobs[int(number)]["folder"] / os.path.basename(name)).read_bytes()

    def complete(self, run, result=None):
        if run["status"] == "COMPLETED":
            return
        run["status"] = "COMPLETED"
        run["minutes"] = round((time.time() - run["started"]) / 60 * len(run["jobs"]), 3)
        for job in run["jobs"]:
            job["status"], job["result"] = "COMPLETED", result or self.result(job["folder"] / "instrument.log")

    @staticmethod
    def result(log):
        if not log.is_file():
            return "ERRORED"
        return "FAILED" if "FAILURES!!!" in log.read_text().splitlines() else "PASSED"

    @staticmethod
    def view(run):
        done = sum(job["status"] == "COMPLETED" for job in run["jobs"])
        return {"arn": run["arn"], "name": run["name"], "status": run["status"], "totalJobs": len(run["jobs"]),
                "completedJobs": done, "deviceMinutes": {"total": run["minutes"], "metered": 0.0,
                                                         "unmetered": run["minutes"]}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    farm = None

    def do_POST(self):
        operation = self.headers.get("X-Amz-Target", "").rpartition(".")[2]
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if operation not in OPERATIONS:
            return self.answer(400, {"__type": "UnknownOperationException", "message": operation})
        try:
            with self.farm.lock:
                answer = getattr(self.farm, operation)(request)
            self.answer(200, answer)
        except (KeyError, FileNotFoundError) as missing:
            self.answer(400, {"__type": "NotFoundException", "message": f"Not found: {missing}"})

    def do_PUT(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            with self.farm.lock:
                self.farm.receive_upload(self.path.rpartition("/uploads/")[2])
            self.send(200, b"", "text/plain")
        except KeyError:
            self.send(404, b"no such upload", "text/plain")

    def do_GET(self):
        try:
            _, number, name = self.path.rsplit("/", 2)
            self.send(200, self.farm.artifact(number, name), "application/octet-stream")
        except (IndexError, ValueError, FileNotFoundError):
            self.send(404, b"no such artifact", "text/plain")

    def answer(self, status, body):
        self.send(status, json.dumps(body).encode(), "application/x-amz-json-1.1")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--devices", required=True, type=pathlib.Path)
    parser.add_argument("--state", required=True, type=pathlib.Path)
    parser.add_argument("--port", type=int, default=int(os.environ.get("DEVICEFARM_STUB_PORT", "4443")))
    parser.add_argument("--scheduling-polls", type=int, default=1)
    args = parser.parse_args()

    state = args.state.resolve()
    cert, key = state / "cert.pem", state / "key.pem"
    state.mkdir(parents=True, exist_ok=True)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-keyout", key,
                    "-out", cert, "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"], check=True, capture_output=True)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    url = f"https://localhost:{server.server_address[1]}"
    Handler.farm = DeviceFarm(args.devices.resolve(), url, args.scheduling_polls)

    rules = state / "models" / "devicefarm" / "2015-06-23"
    rules.mkdir(parents=True, exist_ok=True)
    (rules / "endpoint-rule-set-1.json").write_text(json.dumps({
        "version": "1.0",
        "parameters": {"Region": {"builtIn": "AWS::Region", "required": False, "type": "String"}},
        "rules": [{"conditions": [], "type": "endpoint", "endpoint": {"url": url, "properties": {}, "headers": {}}}]
    }))
    env = {"AWS_DATA_PATH": state / "models", "AWS_CA_BUNDLE": cert, "CURL_CA_BUNDLE": cert,
           "AWS_ACCESS_KEY_ID": "placeholder", "AWS_SECRET_ACCESS_KEY": "placeholder",
           "AWS_DEFAULT_REGION": "us-west-2"}
    (state / "env.part").write_text("".join(f"{name}={value}\n" for name, value in env.items()))
    (state / "env.part").rename(state / "env")
    server.serve_forever()


if __name__ == "__main__":
    main()
