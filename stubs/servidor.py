#!/usr/bin/env python3
# Stand-in for the dispatch company's PHP backend, which can't be had here. It answers every
# endpoint of the server contract in ../shared/DESIGN.md with real logic; its fixed data comes
# from stubs/datos.json, and what changes (devices, tokens, mileages, service states, messages,
# positions, photos' names) lives in memory. Python 3 standard library only.
# Usage: python3 stubs/servidor.py [port]   (listens on 127.0.0.1, port 8080 by default)
import email
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "datos.json"), encoding="utf-8") as f:
    DATOS = json.load(f)

TAXISTAS = {t["codigo"]: t for t in DATOS["taxistas"]}
SERVICIOS = DATOS["servicios"]
NOMBRES_ESTADO = {2: "Asignado", 3: "Leído", 4: "Ubicado", 5: "En servicio", 6: "Terminado"}

equipos = {}        # uuid -> {"nombre", "tokenNotificacion"}
sesiones = {}       # token -> {"uuid", "codigo", "kilometraje"}
mensajes = []       # (codigo, mensaje) kept for the central
posiciones = {}     # codigo -> (latitud, longitud)
fotos = []          # names of the photos received


def servicio_abierto(codigo):
    for servicio in SERVICIOS:
        if servicio["codigoTaxista"] == codigo and 2 <= servicio["estado"] <= 5:
            return servicio
    return None


def estado_taxista(codigo):
    servicio = servicio_abierto(codigo)
    if servicio is None:
        return "LIBR"
    return "ENSE" if servicio["estado"] == 5 else "ASIG"


class Manejador(BaseHTTPRequestHandler):
    def responder(self, estado, cuerpo, quien, nota):
        print("%s %s -> %d %s" % (self.endpoint, quien, estado, nota), flush=True)
        datos = json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(estado)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def log_message(self, formato, *args):
        pass

    def leer_cuerpo(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def leer_json(self):
        try:
            return json.loads(self.leer_cuerpo().decode("utf-8") or "{}")
        except ValueError:
            return {}

    def leer_multipart(self):
        mensaje = email.message_from_bytes(
            b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + self.leer_cuerpo())
        campos, archivos = {}, {}
        for parte in mensaje.get_payload() if mensaje.is_multipart() else []:
            nombre = parte.get_param("name", header="content-disposition")
            contenido = parte.get_payload(decode=True) or b""
            if parte.get_filename():
                archivos[nombre] = (parte.get_filename(), contenido)
            else:
                campos[nombre] = contenido.decode("utf-8")
        return campos, archivos

    def sesion(self, consulta):
        token = consulta.get("token", [""])[0]
        sesion = sesiones.get(token)
        if sesion is None or sesion["uuid"] != consulta.get("equipo", [""])[0]:
            return None
        return sesion

    def do_GET(self):
        self.atender("GET")

    def do_POST(self):
        self.atender("POST")

    def atender(self, metodo):
        url = urlparse(self.path)
        self.endpoint = url.path.lstrip("/")
        consulta = parse_qs(url.query)
        equipo = consulta.get("equipo", [""])[0]
        if self.endpoint == "registrar.php" and metodo == "POST":
            return self.registrar(self.leer_json())
        if self.endpoint == "login.php" and metodo == "POST":
            return self.login(self.leer_json())
        if self.endpoint == "mensajesPersonalizados.php":
            return self.responder(200, {"mensajes": DATOS["mensajesPersonalizados"]}, equipo,
                                  "%d mensajes" % len(DATOS["mensajesPersonalizados"]))
        acciones = {
            ("dashboard.php", "GET"): self.dashboard,
            ("servicio.php", "GET"): self.servicio,
            ("cambiarEstado.php", "POST"): self.cambiar_estado,
            ("mensaje.php", "POST"): self.mensaje,
            ("fin.php", "POST"): self.fin,
            ("registrarLocalizacion.php", "POST"): self.localizacion,
        }
        accion = acciones.get((self.endpoint, metodo))
        if accion is None:
            return self.responder(404, {"mensaje": "No existe"}, equipo, "endpoint desconocido")
        sesion = self.sesion(consulta)
        if sesion is None:
            self.leer_cuerpo()
            return self.responder(403, {"mensaje": "Token no valido"}, equipo, "token desconocido")
        accion(sesion, consulta)

    def registrar(self, datos):
        quien = datos.get("uuid", "")
        nombre = str(datos.get("nombre", "")).strip()
        if not nombre:
            return self.responder(400, {"mensaje": "Ingrese el nombre del equipo"}, quien, "nombre en blanco")
        if datos.get("password") != DATOS["password"]:
            return self.responder(400, {"mensaje": "Contraseña incorrecta"}, quien, "contraseña incorrecta")
        if not quien:
            return self.responder(400, {"mensaje": "Equipo sin identificador"}, quien, "sin uuid")
        equipos[quien] = {"nombre": nombre, "tokenNotificacion": datos.get("tokenNotificacion", "")}
        self.responder(200, {}, quien, "equipo registrado como " + nombre)

    def login(self, datos):
        quien = datos.get("uuid", "")
        codigo = str(datos.get("codigo", "")).strip()
        if quien not in equipos:
            return self.responder(400, {"mensaje": "El equipo no está registrado"}, quien, "equipo no registrado")
        if codigo not in TAXISTAS:
            return self.responder(400, {"mensaje": "Código de taxista no válido"}, quien, "codigo " + codigo + " desconocido")
        try:
            kilometraje = int(datos.get("kilometraje", 0))
        except (TypeError, ValueError):
            kilometraje = 0
        token = uuid.uuid4().hex
        sesiones[token] = {"uuid": quien, "codigo": codigo, "kilometraje": kilometraje}
        self.responder(200, {"token": token}, quien, "sesion de %s, kilometraje %d" % (codigo, kilometraje))

    def dashboard(self, sesion, consulta):
        codigo = sesion["codigo"]
        personal = DATOS["mensajesTaxista"].get(codigo, {"mensaje": None, "fecha": None})
        taxista = {"nombreCompleto": TAXISTAS[codigo]["nombreCompleto"], "codigo": codigo,
                   "estado": estado_taxista(codigo), "tieneServicio": servicio_abierto(codigo) is not None}
        self.responder(200, {"mensajeDelDia": DATOS["mensajeDelDia"], "taxista": taxista,
                             "mensajePersonalizado": personal}, codigo, "estado " + taxista["estado"])

    def servicio(self, sesion, consulta):
        servicio = servicio_abierto(sesion["codigo"])
        if servicio is None:
            return self.responder(404, {"mensaje": "No hay servicio"}, sesion["codigo"], "sin servicio abierto")
        respuesta = {k: v for k, v in servicio.items() if k != "codigoTaxista"}
        respuesta["estadoNombre"] = NOMBRES_ESTADO[servicio["estado"]]
        self.responder(200, respuesta, sesion["codigo"], "servicio %s en estado %d" % (servicio["idServicio"], servicio["estado"]))

    def cambiar_estado(self, sesion, consulta):
        campos, archivos = self.leer_multipart()
        codigo = sesion["codigo"]
        servicio = servicio_abierto(codigo)
        if servicio is None:
            return self.responder(200, {"estado": 0}, codigo, "sin servicio abierto")
        try:
            pedido = int(campos.get("estado", "0"))
        except ValueError:
            pedido = 0
        if pedido != servicio["estado"] + 1:
            return self.responder(200, {"estado": servicio["estado"]}, codigo,
                                  "estado %d rechazado, esta en %d" % (pedido, servicio["estado"]))
        if pedido == 6 and servicio["tipoPago"].upper() != "EFEC" and (
                not campos.get("vale", "").strip() or "archivo" not in archivos):
            return self.responder(200, {"estado": servicio["estado"]}, codigo, "terminar sin vale o foto rechazado")
        if "archivo" in archivos:
            fotos.append(archivos["archivo"][0])
        servicio["estado"] = pedido
        if campos.get("vale"):
            servicio["vale"] = campos["vale"]
        self.responder(200, {"estado": pedido}, codigo, "servicio %s pasa a %d%s" % (
            servicio["idServicio"], pedido, ", foto " + archivos["archivo"][0] if "archivo" in archivos else ""))

    def mensaje(self, sesion, consulta):
        texto = str(self.leer_json().get("mensaje", "")).strip()
        if not texto:
            return self.responder(400, {"mensaje": "Ingrese un mensaje"}, sesion["codigo"], "mensaje en blanco")
        mensajes.append((sesion["codigo"], texto))
        self.responder(200, {}, sesion["codigo"], "mensaje guardado: " + texto)

    def fin(self, sesion, consulta):
        datos = self.leer_json()
        codigo = sesion["codigo"]
        try:
            kilometraje = int(datos.get("kilometraje", 0))
        except (TypeError, ValueError):
            kilometraje = 0
        if servicio_abierto(codigo) is not None:
            return self.responder(200, {"suceso": False}, codigo, "tiene un servicio abierto")
        if kilometraje < sesion["kilometraje"]:
            return self.responder(200, {"suceso": False}, codigo, "kilometraje %d menor al del ingreso %d" % (
                kilometraje, sesion["kilometraje"]))
        token = consulta["token"][0]
        del sesiones[token]
        self.responder(200, {"suceso": True}, codigo, "turno cerrado con kilometraje %d" % kilometraje)

    def localizacion(self, sesion, consulta):
        self.leer_cuerpo()
        codigo = sesion["codigo"]
        try:
            posiciones[codigo] = (float(consulta["latitud"][0]), float(consulta["longitud"][0]))
        except (KeyError, ValueError):
            return self.responder(400, {"mensaje": "Posicion no valida"}, codigo, "posicion no valida")
        servicio = servicio_abierto(codigo)
        notificar = servicio["idServicio"] if servicio else ""
        self.responder(200, {"servicioNotificar": notificar}, codigo, "posicion %s,%s servicioNotificar '%s'" % (
            posiciones[codigo][0], posiciones[codigo][1], notificar))


if __name__ == "__main__":
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("servidor en http://127.0.0.1:%d/" % puerto, flush=True)
    ThreadingHTTPServer(("127.0.0.1", puerto), Manejador).serve_forever()
