#!/bin/bash
# Stand-in for the PEG device on a serial line: socat makes the pseudo-terminal LINK (raw, no echo)
# and joins it to stubs/PEGSimulado.java, which gets the remaining arguments
# (password, signal level, version, raw voltage byte).
# Usage: stubs/peg-simulado.sh LINK [SENHA SINAL VERSAO TENSAO] &
link=$1
shift
exec socat PTY,link="$link",raw,echo=0 EXEC:"java $(dirname "$0")/PEGSimulado.java${*:+ $*}"
